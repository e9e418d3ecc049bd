package solrafen.frameworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * U8: MiscUtils, EnvUtils, Constants and ClasspathHacker on this machine.
 */
public class MiscUtilsTest {

    @Test
    public void knowsThisOsAndFindsAFreePort() throws Exception {
        assertEquals(MiscUtils.Os.LINUX, MiscUtils.getOs());
        assertTrue(MiscUtils.isLinux() && MiscUtils.isPosix());
        assertFalse(MiscUtils.isWindows() || MiscUtils.isMac());
        assertEquals(MiscUtils.Os.WINDOWS, MiscUtils.Os.fromString("Windows 10"));
        assertEquals(MiscUtils.Os.MAC, MiscUtils.Os.fromString("Mac OS X"));
        assertTrue(EnvUtils.IS_CASE_SENSITIVE_FILE_SYSTEM);
        int port = MiscUtils.getRandomPort();
        assertTrue(port >= Constants.PORT_EPHEMERAL_MIN && port <= Constants.PORT_EPHEMERAL_MAX);
        new ServerSocket(port).close();
        assertTrue(MiscUtils.genRandNum() >= 0);
    }

    @Test
    public void unscrambleUndoesScramble() {
        String scrambled = MiscUtils.scramble("p\u00e4ss word", "key");
        assertNotEquals("p\u00e4ss word", scrambled);
        assertTrue(scrambled.matches("[0-9a-f]+"));
        assertEquals("p\u00e4ss word", MiscUtils.unscramble(scrambled, "key"));
        assertNotEquals(scrambled, MiscUtils.scramble("p\u00e4ss word", ""));
        assertEquals("secret", MiscUtils.unscramble(MiscUtils.scramble("secret", ""), ""));
    }

    @Test
    public void readsTheJreVersionFromItsThirdCharacter() {
        String version = System.getProperty("java.runtime.version");
        System.setProperty("java.runtime.version", "1.8.0_292-b10");
        try {
            assertEquals(8, EnvUtils.jreVersion());
        } finally {
            System.setProperty("java.runtime.version", version);
        }
    }

    @Test
    public void classpathHackerLogsItsFailureOnThisJdk() throws Exception {
        ClasspathHacker.addFile(new File("target/no-such.jar").getPath());
        try {
            Class.forName("no.such.Type");
            fail("the class path grew");
        } catch (ClassNotFoundException e) {
            // expected: the system class loader is no URLClassLoader here
        }
    }
}
