/*
 * Checks utility behaviour on the machine that runs the build, and the assertions require that
 * machine to be Linux with a case-sensitive file system. One test probes OS detection and port
 * selection. One round-trips MiscUtils.scramble through unscramble. One feeds EnvUtils.jreVersion
 * three version strings by rewriting the java.runtime.version property and its cached static
 * field, then restores the property in a finally block. The last expects ClasspathHacker to throw.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * U8: MiscUtils, EnvUtils, Constants and ClasspathHacker on this machine.
 */
public class MiscUtilsTest {

    @Test
    public void knowsThisOsAndFindsAFreePort() throws Exception {
        // These expectations are fixed to Linux, so this test fails on any other OS.
        assertEquals(MiscUtils.Os.LINUX, MiscUtils.getOs());
        assertTrue(MiscUtils.isLinux() && MiscUtils.isPosix());
        assertFalse(MiscUtils.isWindows() || MiscUtils.isMac());
        // fromString is expected to map full OS names such as "Windows 10" and "Mac OS X" onto the
        // enum.
        assertEquals(MiscUtils.Os.WINDOWS, MiscUtils.Os.fromString("Windows 10"));
        assertEquals(MiscUtils.Os.MAC, MiscUtils.Os.fromString("Mac OS X"));
        assertTrue(EnvUtils.IS_CASE_SENSITIVE_FILE_SYSTEM);
        int port = MiscUtils.getRandomPort();
        assertTrue(port >= Constants.PORT_EPHEMERAL_MIN && port <= Constants.PORT_EPHEMERAL_MAX);
        // Binding a socket to the port shows it was free, and close releases it at once.
        new ServerSocket(port).close();
        assertTrue(MiscUtils.genRandNum() >= 0);
    }

    @Test
    public void unscrambleUndoesScramble() {
        // The non-ASCII ä checks that characters outside ASCII survive the round trip, and the
        // scrambled form must consist of lowercase hex digits only.
        String scrambled = MiscUtils.scramble("p\u00e4ss word", "key");
        assertNotEquals("p\u00e4ss word", scrambled);
        assertTrue(scrambled.matches("[0-9a-f]+"));
        assertEquals("p\u00e4ss word", MiscUtils.unscramble(scrambled, "key"));
        // An empty key still has to give a different result from "key", and the next line checks
        // that it still round-trips.
        assertNotEquals(scrambled, MiscUtils.scramble("p\u00e4ss word", ""));
        assertEquals("secret", MiscUtils.unscramble(MiscUtils.scramble("secret", ""), ""));
    }

    @Test
    public void readsTheJreVersionOfBothForms() throws Exception {
        String version = System.getProperty("java.runtime.version");
        Field cache = EnvUtils.class.getDeclaredField("jreVersion");
        cache.setAccessible(true);
        try {
            // Each pair is a java.runtime.version string and the major version expected. The
            // legacy 1.x form gives its second number (1.8.0_292 gives 8), and the newer form
            // gives its first (11.0.2+9 gives 11).
            for (String[] c : new String[][] {{"1.8.0_292-b10", "8"}, {"11.0.2+9", "11"}, {"17.0.15+6", "17"}}) {
                System.setProperty("java.runtime.version", c[0]);
                // jreVersion keeps its answer in this static field, and writing -1 before each
                // case makes the next call read the property set just above.
                cache.setInt(null, -1);
                assertEquals(c[0], Integer.parseInt(c[1]), EnvUtils.jreVersion());
            }
        } finally {
            System.setProperty("java.runtime.version", version);
        }
    }

    @Test
    public void classpathHackerReportsItsFailureOnThisJdk() throws Exception {
        try {
            // The IllegalStateException is the failure report the fail message describes: on this
            // JDK the system class loader is not a URLClassLoader.
            ClasspathHacker.addFile(new File("target/no-such.jar").getPath());
            fail("no failure reported: the system class loader is no URLClassLoader here");
        } catch (IllegalStateException e) {
            // expected
        }
        try {
            // The lookup must still fail after the attempt above.
            Class.forName("no.such.Type");
            fail("the class path grew");
        } catch (ClassNotFoundException e) {
            // expected
        }
    }
}
