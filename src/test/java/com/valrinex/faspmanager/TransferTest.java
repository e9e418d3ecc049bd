/*
 * Runs real transfers through the manager between temporary folders and checks both the copied
 * bytes and the callbacks reported. Each test writes files with file(), starts an order through
 * fm.startTransfer, and blocks on an EventLog until SESSION_STOP. It then compares the destination
 * contents with the SessionStats and FileInfo that the events carry. The last test queries a
 * running session by id and by cookie, and it adds and removes manager-wide and per-session
 * listeners.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * M2, M3, M5: uploads and downloads through the stand-in, and what the manager reports of them.
 */
public class TransferTest extends TransferTestBase {

    @Test
    public void uploadsAFileAndAFolderWithTheirEvents() throws Exception {
        // Each file has a different size, so the byte totals identify them: 200000 + 3000 + 10 =
        // 203010, the value expected for written and pre-calculated bytes.
        File a = file("src/a.bin", 200000);
        File b = file("src/folder/b.bin", 3000);
        File c = file("src/folder/sub/c.bin", 10);
        File dest = tmp.newFolder("dest");
        XferParams params = new XferParams();
        params.preCalculateJobSize = true;
        EventLog log = new EventLog();

        // The sources are file a and the parent folder of b, so c arrives through the folder's
        // subfolder at folder/sub/c.bin.
        fm.startTransfer(upload(params, dest, a, b.getParentFile()), log);
        // Blocks for up to 60 s; the stats returned are the ones delivered with the first
        // SESSION_STOP.
        SessionStats stats = log.await(TransferEvent.SESSION_STOP);

        assertSameContent(a, new File(dest, "a.bin"));
        assertSameContent(b, new File(dest, "folder/b.bin"));
        assertSameContent(c, new File(dest, "folder/sub/c.bin"));
        List<TransferEvent> events = log.events();
        List<TransferEvent> order = Arrays.asList(TransferEvent.CONNECTING, TransferEvent.SESSION_START,
                TransferEvent.FILE_START, TransferEvent.PROGRESS, TransferEvent.FILE_STOP, TransferEvent.SESSION_STOP);
        // Compares first occurrences, so each kind must first appear after the previous kind first
        // appeared; repeated PROGRESS events don't disturb this.
        for (int i = 1; i < order.size(); i++) {
            assertTrue(events.toString(), events.indexOf(order.get(i - 1)) < events.indexOf(order.get(i)));
        }
        // SESSION_STOP must also be the very last event delivered.
        assertEquals(TransferEvent.SESSION_STOP, events.get(events.size() - 1));
        assertEquals(3, events.stream().filter(e -> e == TransferEvent.FILE_STOP).count());
        // FileInfo names are matched against a.getPath(), which equals the absolute path that was
        // ordered because the temporary root is absolute.
        FileInfo info = log.fileOf(TransferEvent.FILE_STOP, a);
        assertEquals(FileState.FINISHED, info.getState());
        assertEquals(200000, info.getSizeBytes());
        assertEquals(200000, info.getWrittenBytes());
        assertEquals(SessionState.FINISHED, stats.getState());
        assertEquals(3, stats.getFilesComplete());
        assertEquals(203010, stats.getTotalWrittenBytes());
        assertEquals(3, stats.getPreCalcTotalFiles());
        assertEquals(203010, stats.getPreCalcTotalBytes());
        assertEquals("Upload", stats.getDirection());
        assertEquals("localhost", stats.getHost());
        assertEquals("user", stats.getUser());
        // Source paths are reported as ordered: the folder appears as itself, not expanded into
        // its files.
        assertArrayEquals(new String[] {a.getPath(), b.getParent()}, stats.getSourcePaths());
        assertFalse(stats.isOtherInitiated());
    }

    @Test
    public void downloadsAFile() throws Exception {
        File remoteFile = file("remote/r.bin", 50000);
        File dest = tmp.newFolder("local");
        RemoteLocation remote = new RemoteLocation("localhost", "user", "secret");
        remote.addPath(remoteFile.getAbsolutePath());
        LocalLocation local = new LocalLocation();
        local.addPath(dest.getAbsolutePath());
        EventLog log = new EventLog();

        // Uses password authentication and default parameters; only the direction and the single
        // completed file are checked.
        fm.startTransfer(new TransferOrder(remote, local, new XferParams()), log);
        SessionStats stats = log.await(TransferEvent.SESSION_STOP);

        assertSameContent(remoteFile, new File(dest, "r.bin"));
        assertEquals("Download", stats.getDirection());
        assertEquals(1, stats.getFilesComplete());
    }

    @Test
    public void aMissingSourceFailsAloneAndTheOthersArrive() throws Exception {
        File a = file("src/a.bin", 1000);
        // Only a File object is created and nothing is written, so this source path doesn't exist.
        File missing = new File(tmp.getRoot(), "src/missing.bin");
        File c = file("src/c.bin", 2000);
        File dest = tmp.newFolder("dest");
        EventLog log = new EventLog();

        // The missing path sits between two real files, which shows that its failure doesn't stop
        // the file after it.
        fm.startTransfer(upload(new XferParams(), dest, a, missing, c), log);
        SessionStats stats = log.await(TransferEvent.SESSION_STOP);

        assertSameContent(a, new File(dest, "a.bin"));
        assertSameContent(c, new File(dest, "c.bin"));
        FileInfo info = log.fileOf(TransferEvent.FILE_ERROR, missing);
        assertNotNull(log.events().toString(), info);
        assertEquals(FileState.FAILED, info.getState());
        // Any positive error code is accepted; no exact value is required.
        assertTrue(info.getErrCode() > 0);
        assertEquals(1, stats.getFilesFailed());
        assertEquals(2, stats.getFilesComplete());
        // One failed file still leaves the session FINISHED, with 1 failed and 2 complete.
        assertEquals(SessionState.FINISHED, stats.getState());
    }

    @Test
    public void reportsRunningSessionsToBothKindsOfListener() throws Exception {
        File a = file("src/a.bin", 100000);
        XferParams params = new XferParams();
        // The stats must echo the target rate, token and cookie set here.
        params.targetRateKbps = 800;
        params.cookie = "cookie-7";
        params.token = "token-7";
        EventLog all = new EventLog();
        EventLog removed = new EventLog();
        fm.addListener(all);
        fm.addListener(removed);
        // removed is registered and then unregistered before the transfer starts, so it must end
        // with no events.
        fm.removeListener(removed);
        EventLog own = new EventLog();

        // This overload takes no listener and returns the session id, which is used for the
        // per-session listener and the lookups.
        String id = fm.startTransfer(upload(params, tmp.newFolder("dest"), a));
        fm.addSessionListener(id, own);
        // The id, stats and cookie are queried only after FILE_START has been seen.
        SessionStats started = all.await(TransferEvent.FILE_START);

        assertTrue(fm.getSessionIDList().contains(id));
        SessionStats stats = fm.getSessionStats(id);
        assertEquals(id, stats.getId());
        assertEquals(id, started.getId());
        assertEquals(800, stats.getTargetRateKbps());
        assertEquals("token-7", stats.getToken());
        assertEquals(id, fm.getSessionStatsByCookie("cookie-7").getId());
        assertEquals(a.getPath(), all.fileOf(TransferEvent.FILE_START, a).getName());
        // own is removed after its first PROGRESS; its event count at that point must be unchanged
        // once the session stops, so no later event reached it.
        own.await(TransferEvent.PROGRESS);
        fm.removeSessionListener(id, own);
        int ownEvents = own.events().size();

        all.await(TransferEvent.SESSION_STOP);
        assertEquals(ownEvents, own.events().size());
        assertTrue(removed.events().isEmpty());
        // Unknown ids and cookies must throw SessionNotFoundException instead of returning stats.
        try {
            fm.getSessionStats("no-such-id");
            fail("an unknown id has stats");
        } catch (SessionNotFoundException e) {
            // expected
        }
        try {
            fm.getSessionStatsByCookie("no-such-cookie");
            fail("an unknown cookie has stats");
        } catch (SessionNotFoundException e) {
            // expected
        }
    }
}
