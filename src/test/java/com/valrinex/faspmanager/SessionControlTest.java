/*
 * Drives running sessions through the FaspManager control calls: cancel, rate change, and the
 * persistent-session calls that add, cancel and stop sources one at a time. Each test waits on the
 * event log until the session has reached the state the next call needs, since calls made too
 * early are refused.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * M6, M7, M8: cancel, rate changes and persistent sessions, through the stand-in.
 */
public class SessionControlTest extends TransferTestBase {

    /** An upload slow enough to act on while it runs: 1 MB at 800 kbps takes ten seconds. */
    String slowUpload(EventLog log, File dest) throws Exception {
        XferParams params = new XferParams();
        params.targetRateKbps = 800;
        String id = fm.startTransfer(upload(params, dest, file("src/big.bin", 1000000)), log);
        // Waiting for the first PROGRESS makes sure ascp is running before the caller acts on the
        // session.
        log.await(TransferEvent.PROGRESS);
        return id;
    }

    /** A persistent upload with no paths, at 800 kbps. */
    String startPersistent(EventLog log) throws Exception {
        XferParams params = new XferParams();
        params.persist = true;
        params.targetRateKbps = 800;
        // The persist flag with empty locations starts a session that takes its sources later
        // through addSource.
        return fm.startTransfer(new TransferOrder(new LocalLocation(),
                new RemoteLocation("localhost", "user", "secret"), params), log);
    }

    @Test
    public void cancelEndsTheSessionCanceled() throws Exception {
        File dest = tmp.newFolder("dest");
        EventLog log = new EventLog();
        String id = slowUpload(log, dest);

        fm.cancelTransfer(id);
        SessionStats stats = log.await(TransferEvent.SESSION_ERROR);

        assertEquals(SessionState.CANCELED, stats.getState());
        assertTrue(stats.getErrorDescription(), stats.getErrorDescription().contains("canceled"));
        // The copy stays shorter than the source, so the cancel cut the upload short.
        assertTrue(new File(dest, "big.bin").length() < 1000000);
    }

    @Test
    public void setRateReachesAscpWhichAnswers() throws Exception {
        EventLog log = new EventLog();
        String id = slowUpload(log, tmp.newFolder("dest"));

        fm.setRate(id, 8000, 100, Policy.LOW);
        // The RATE_MODIFICATION event carries the new target, minimum and policy, and the final
        // stats still carry the new target.
        SessionStats stats = log.await(TransferEvent.RATE_MODIFICATION);

        assertEquals(8000, stats.getTargetRateKbps());
        assertEquals(100, stats.getMinRateKbps());
        assertEquals(Policy.LOW, stats.getPolicy());
        assertEquals(8000, log.await(TransferEvent.SESSION_STOP).getTargetRateKbps());
    }

    @Test
    public void persistentSessionsTakeSourcesUntilLocked() throws Exception {
        File a = file("src/a.bin", 5000);
        File big = file("src/big.bin", 2000000);
        File c = file("src/c.bin", 100);
        File dest = tmp.newFolder("dest");
        EventLog log = new EventLog();

        String id = startPersistent(log);
        // Before SESSION_START, ascp has not connected and addSource throws StateException.
        try {
            fm.addSource(id, a.getPath(), dest.getPath());
            fail("a source was added before ascp connected");
        } catch (StateException e) {
            // expected
        }
        log.await(TransferEvent.SESSION_START);
        fm.addSource(id, a.getPath(), dest.getPath());
        fm.addSource(id, big.getPath(), dest.getPath());
        // With 10 and 20, the test expects part.bin to be 30 bytes long, with bytes 10 to 29
        // matching those of c.bin.
        fm.addSource(id, c.getPath(), new File(dest, "part.bin").getPath(), 10, 20);
        // One finished file and a second PROGRESS show that big.bin is under way before it alone
        // is canceled.
        log.await(TransferEvent.FILE_STOP);
        log.await(TransferEvent.PROGRESS, 2);
        fm.cancelSource(id, big.getPath());
        // Canceling one source fails that file with FILE_ERROR while the session goes on.
        assertNotNull(log.events().toString(), log.await(TransferEvent.FILE_ERROR));
        // Once the session is locked, addSource throws StateException even though the session
        // still runs.
        fm.lockPersistentSession(id);
        try {
            fm.addSource(id, a.getPath(), dest.getPath());
            fail("a source was added to a locked session");
        } catch (StateException e) {
            // expected
        }
        SessionStats stats = log.await(TransferEvent.SESSION_STOP);

        assertSameContent(a, new File(dest, "a.bin"));
        assertTrue(new File(dest, "big.bin").length() < 2000000);
        byte[] part = Files.readAllBytes(new File(dest, "part.bin").toPath());
        assertEquals(30, part.length);
        assertTrue(Arrays.equals(Arrays.copyOfRange(Files.readAllBytes(c.toPath()), 10, 30),
                Arrays.copyOfRange(part, 10, 30)));
        // a.bin and c.bin count as complete, and the canceled big.bin counts as failed.
        assertEquals(2, stats.getFilesComplete());
        assertEquals(1, stats.getFilesFailed());
        try {
            fm.addSource(id, a.getPath(), dest.getPath());
            // Once ended, the session may be gone or merely closed, so either exception is
            // accepted.
            fail("a source was added to an ended session");
        } catch (SessionNotFoundException | StateException e) {
            // expected
        }
    }

    @Test
    public void stopTransferEndsAPersistentSessionAtOnce() throws Exception {
        File big = file("src/big.bin", 2000000);
        File dest = tmp.newFolder("dest");
        EventLog log = new EventLog();
        String id = startPersistent(log);
        log.await(TransferEvent.SESSION_START);
        fm.addSource(id, big.getPath(), dest.getPath());
        log.await(TransferEvent.PROGRESS);

        // stopTransfer ends a persistent session FINISHED even though big.bin is only partly
        // written.
        fm.stopTransfer(id);

        assertEquals(SessionState.FINISHED, log.await(TransferEvent.SESSION_STOP).getState());
        assertTrue(new File(dest, "big.bin").length() < 2000000);
    }

    @Test
    public void persistentOperationsRefuseANormalSession() throws Exception {
        EventLog log = new EventLog();
        String id = slowUpload(log, tmp.newFolder("dest"));
        // All four persistent-only calls throw InvalidOperationException on a normal session.
        try {
            fm.addSource(id, "/x", "/y");
            fail("addSource");
        } catch (InvalidOperationException e) {
            // expected
        }
        try {
            fm.cancelSource(id, "/x");
            fail("cancelSource");
        } catch (InvalidOperationException e) {
            // expected
        }
        try {
            fm.stopTransfer(id);
            fail("stopTransfer");
        } catch (InvalidOperationException e) {
            // expected
        }
        try {
            fm.lockPersistentSession(id);
            fail("lockPersistentSession");
        } catch (InvalidOperationException e) {
            // expected
        }
        // The slow upload is canceled and its end awaited so that it does not outlive the test.
        fm.cancelTransfer(id);
        log.await(TransferEvent.SESSION_ERROR);
    }
}
