/*
 * Runs real sh commands through ProcessUtils, so it needs a POSIX shell, and the timeout test also
 * reads /proc. The blocking calls return stdout, stderr and the exit code as strings, and an
 * optional third argument bounds the wait in milliseconds, with TimeoutException when it runs out.
 * The non-blocking calls return at once and report through a ProcessListener, which the Finished
 * helper turns into a latch the test waits on. Other tests cover command-line quoting, its length
 * limit, and the ProcessForkException for a program that does not exist.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * U1: building command lines and running processes.
 */
public class ProcessUtilsTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so pid files and
     * missing-program paths never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Collects what a ProcessListener is told. */
    static class Finished implements ProcessListener {
        /**
         * Released once by processFinished, which runs on another thread; the fields written
         * before countDown are visible to the test after await returns.
         */
        final CountDownLatch done = new CountDownLatch(1);
        int exitCode;
        String stdout;
        String stderr;

        @Override
        public void processFinished(int exitCode, String stdout, String stderr) {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
            done.countDown();
        }

        void await() throws InterruptedException {
            // Fails the test instead of hanging if no callback arrives within 30 seconds, since
            // await returns false on timeout.
            assertTrue("the listener was not called", done.await(30, TimeUnit.SECONDS));
        }
    }

    @Test(timeout = 60000)
    public void runsAProcessAndWaitsForItsResults() throws Exception {
        // The map adds GREETING to the child's environment, so the shell prints "out hello". The
        // result holds stdout, stderr and the exit code 3 as a string, and each output keeps its
        // trailing newline.
        String[] result = ProcessUtils.execProcessAndWait(
                new String[] {"sh", "-c", "echo out $GREETING; echo err >&2; exit 3"},
                Collections.singletonMap("GREETING", "hello"));
        assertArrayEquals(new String[] {"out hello\n", "err\n", "3"}, result);

        // more than a pipe holds, on both streams: neither may be left to fill up
        result = ProcessUtils.execProcessAndWait(new String[] {"sh", "-c",
                "echo a; head -c 200000 /dev/zero >&2; head -c 200000 /dev/zero; exit 7"}, null, 30000);
        // Each stream gets 200000 bytes, stderr first, and the 30000 ms limit turns a child stuck
        // on a full pipe into a timeout failure. The stdout begins with the echoed line, followed
        // by the zero bytes.
        assertTrue(result[0].startsWith("a\n"));
        assertEquals("7", result[2]);
    }

    @Test
    public void quotesArgumentsWithSpacesWithinTheLengthLimit() throws Exception {
        // An argument with a space is wrapped in double quotes. The next cases expect an argument
        // holding plain double quotes to pass through unchanged, and one whose quotes are escaped
        // with backslashes to be wrapped.
        assertEquals("\"a b\" c", ProcessUtils.commandStringFromArray(new String[] {"a b", "c"}));
        assertEquals("say \"hi\" now", ProcessUtils.commandStringFromArray(new String[] {"say \"hi\" now"}));
        assertEquals("\"say \\\"hi\\\"\"", ProcessUtils.commandStringFromArray(new String[] {"say \\\"hi\\\""}));
        // One argument of exactly the limit, plus "cmd" and a separator, exceeds the limit, and
        // the exception message must name the limit.
        char[] longArg = new char[ProcessUtils.MAX_UNIX_CMD_LEN];
        Arrays.fill(longArg, 'x');
        try {
            ProcessUtils.commandStringFromArray(new String[] {"cmd", new String(longArg)});
            fail("a command line over the limit was accepted");
        } catch (ProcessCommandLengthException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("" + ProcessUtils.MAX_UNIX_CMD_LEN));
        }
    }

    @Test
    public void aTimeoutDestroysTheProcess() throws Exception {
        File pidFile = new File(tmp.getRoot(), "pid");
        try {
            // $$ is the shell's process id, and exec makes sleep take over that same process. The
            // id in the file is therefore the process the 500 ms timeout must destroy.
            ProcessUtils.execProcessAndWait(new String[] {"sh", "-c", "echo $$ > " + pidFile + "; exec sleep 30"},
                    null, 500);
            fail("no timeout");
        } catch (TimeoutException e) {
            // expected
        }
        File proc = new File("/proc/" + new String(Files.readAllBytes(pidFile.toPath())).trim());
        // Destruction need not be immediate, so the test waits up to 10 seconds, in 50 ms steps,
        // for /proc/<pid> to vanish.
        long deadline = System.currentTimeMillis() + 10000;
        while (proc.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse("the process still runs", proc.exists());
    }

    @Test
    public void reportsToItsListenerWithoutBlocking() throws Exception {
        Finished finished = new Finished();
        // Returns before the process ends; the listener later gets exit code 2, stdout "done\n"
        // and an empty stderr rather than null.
        ProcessUtils.execProcessNonBlocking(new String[] {"sh", "-c", "echo done; exit 2"}, null, finished);
        finished.await();
        assertEquals(2, finished.exitCode);
        assertEquals("done\n", finished.stdout);
        assertEquals("", finished.stderr);
    }

    @Test
    public void aMissingProgramCannotBeForked() throws Exception {
        try {
            // The temp folder is empty, so this path never exists, and starting it must fail with
            // ProcessForkException.
            ProcessUtils.execProcess(new String[] {new File(tmp.getRoot(), "missing").getPath()}, null);
            fail("forked a missing program");
        } catch (ProcessForkException e) {
            // expected
        }
    }

    @Test
    public void theUnicodeVariantsRunOnThisOs() throws Exception {
        // The blocking Unicode variant returns the exit code as an int, unlike the string array
        // from execProcessAndWait.
        assertEquals(4, ProcessUtils.execUnicodeProcessAndWait(new String[] {"sh", "-c", "exit 4"}, null));
        Finished finished = new Finished();
        // The accented characters check that a non-ASCII argument reaches the shell without the
        // call failing; only the exit code 5 is asserted.
        ProcessUtils.execUnicodeProcessNonBlocking(new String[] {"sh", "-c", "echo \u00e9t\u00e9; exit 5"}, null,
                finished);
        finished.await();
        assertEquals(5, finished.exitCode);
        Process process = ProcessUtils.execUnicodeProcess(new String[] {"sh", "-c", "exit 6"}, null);
        // waitForUnicodeProcess waits at most 30000 ms and returns the exit code of a process
        // started by execUnicodeProcess.
        assertEquals(6, ProcessUtils.waitForUnicodeProcess(process, 30000));
    }
}
