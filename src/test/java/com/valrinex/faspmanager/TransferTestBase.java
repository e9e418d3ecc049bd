/*
 * Shared fixture for the transfer tests: before each test it points the environment at the
 * executable under stubs/bin and fetches the FaspManager singleton into fm, and after each test it
 * destroys the singleton. The helpers write files of seeded random bytes into a per-test
 * TemporaryFolder, compare file contents and build uploads to localhost. EventLog records listener
 * callbacks in three parallel lists under its own monitor, so a test thread can wait for a given
 * event.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a manager on the ascp stand-in of stubs/ for each test and destroys it afterwards.
 */
public abstract class TransferTestBase {

    /**
     * Resolved once, against the working directory, when the class loads.
     */
    static final String ASCP = new File("stubs/bin/ascp").getAbsolutePath();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    FaspManager fm;

    @Before
    public void startManager() throws Exception {
        // The executable path is set before the singleton is fetched.
        Environment.setFasp2ScpPath(ASCP);
        fm = FaspManager.getSingleton();
    }

    @After
    public void destroyManager() {
        // Runs after every test, whether it passed or failed, so each test's getSingleton call
        // comes after the previous test's destroy.
        FaspManager.destroy();
    }

    /** A file of random bytes in the temporary folder. */
    File file(String path, int size) throws IOException {
        File f = new File(tmp.getRoot(), path);
        // Creates the parent folders, so nested paths such as src/folder/sub/c.bin work.
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeded with the size, so the content is repeatable for a given size; two files of the
        // same size get identical bytes.
        new Random(size).nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        return f;
    }

    static void assertSameContent(File expected, File actual) throws IOException {
        assertTrue(actual + " is missing", actual.exists());
        // Compares the whole content byte for byte, reading both files fully into memory.
        assertTrue(actual + " differs from " + expected,
                java.util.Arrays.equals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath())));
    }

    /**
     * Every source path is made absolute; the remote side is localhost with user "user", password
     * "secret" and the destination folder's absolute path.
     */
    static TransferOrder upload(XferParams params, File destination, File... sources) {
        LocalLocation local = new LocalLocation();
        for (File source : sources) {
            local.addPath(source.getAbsolutePath());
        }
        RemoteLocation remote = new RemoteLocation("localhost", "user", "secret");
        remote.addPath(destination.getAbsolutePath());
        return new TransferOrder(local, remote, params);
    }

    /** Records the events a listener gets, and waits for them. */
    static class EventLog implements TransferListener {
        /**
         * The three lists are appended together, so one index gives an event with its stats and
         * file info; the info may be null, which fileOf skips.
         */
        final List<TransferEvent> events = new ArrayList<>();
        final List<SessionStats> stats = new ArrayList<>();
        final List<FileInfo> files = new ArrayList<>();

        @Override
        public synchronized void fileSessionEvent(TransferEvent event, SessionStats s, FileInfo info) {
            events.add(event);
            stats.add(s);
            files.add(info);
            // Wakes any await blocked on this monitor so that it rescans the lists.
            notifyAll();
        }

        /** Waits up to 60 s for the nth (from 1) event of a kind and returns its stats. */
        synchronized SessionStats await(TransferEvent event, int nth) throws InterruptedException {
            // One deadline of 60000 ms covers the whole wait, not each wake-up.
            long deadline = System.currentTimeMillis() + 60000;
            while (true) {
                int seen = 0;
                for (int i = 0; i < events.size(); i++) {
                    // seen counts only matching events, so nth = 2 returns the stats of the second
                    // match.
                    if (events.get(i) == event && ++seen == nth) {
                        return stats.get(i);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                // Checked before wait, because wait(0) would block with no timeout at all.
                if (left <= 0) {
                    fail("no " + event + " among " + events);
                }
                // wait releases the lock so fileSessionEvent can append; after any wake-up the
                // loop rescans from the start.
                wait(left);
            }
        }

        SessionStats await(TransferEvent event) throws InterruptedException {
            return await(event, 1);
        }

        synchronized FileInfo fileOf(TransferEvent event, File file) {
            for (int i = 0; i < events.size(); i++) {
                // Names are compared with file.getPath(), so the File must be built the same way
                // as the ordered path; returns the first match, or null if there is none.
                if (events.get(i) == event && files.get(i) != null && files.get(i).getName().equals(file.getPath())) {
                    return files.get(i);
                }
            }
            return null;
        }

        synchronized List<TransferEvent> events() {
            // Returns a copy, so callers can iterate it without holding the lock while callbacks
            // keep arriving.
            return new ArrayList<>(events);
        }
    }
}
