/*
 * Starts and stops the manager and checks how it finds ascp, binds its management port, and
 * cancels sessions on destroy. It also checks how it reports failed authentication and an ascp
 * that is missing or quits. The tests share the manager, event log and file helpers of
 * TransferTestBase, and the first two destroy that manager before building their own.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

/**
 * M1, M9, M10, M12: starting and stopping the manager, authentication and launch failures.
 */
public class ManagerTest extends TransferTestBase {

    @Test
    public void findsAscpOrRefusesToStart() throws Exception {
        // Destroying first makes getSingleton build a new manager, so the ascp search runs again.
        FaspManager.destroy();
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            // An ascp on PATH would be found by the search, so the test is skipped there.
            Assume.assumeFalse("an ascp is on PATH", new File(dir, "ascp").exists());
        }
        String userDir = System.getProperty("user.dir");
        File work = tmp.newFolder("a", "work");
        // With no explicit path set, the manager must search for ascp on its own.
        Environment.setFasp2ScpPath(null);
        try {
            // "/" is a root, with no parent to search around
            for (String dir : new String[] {"/", work.getPath()}) {
                System.setProperty("user.dir", dir);
                try {
                    FaspManager.getSingleton();
                    fail("started without ascp from " + dir);
                } catch (InitializationException e) {
                    // expected
                }
                try {
                    Environment.getFaspVersion();
                    fail("read a version without ascp");
                } catch (InitializationException e) {
                    // expected
                }
            }
            // user.dir is still .../a/work from the last pass, so the search must find ascp in
            // tools, a sibling of work, and return its canonical path.
            File sibling = new File(tmp.getRoot(), "a/tools/ascp");
            assertTrue(sibling.getParentFile().mkdirs() && sibling.createNewFile());
            assertEquals(sibling.getCanonicalPath(), Environment.getFasp2AscpPath());
        } finally {
            // user.dir is restored even when an assertion fails, since relative paths resolve
            // against it.
            System.setProperty("user.dir", userDir);
        }
        Environment.setFasp2ScpPath(ASCP);
        // The failed starts must not stop the next getSingleton from running.
        assertTrue("a failed start left a stopped manager", FaspManager.getSingleton().isRunning());
        assertEquals(ASCP, Environment.getFasp2AscpPath());
        assertEquals("1.0.0-stand-in", Environment.getFaspVersion());
    }

    @Test
    public void bindsTheManagementPortAndDestroyCancelsSessions() throws Exception {
        FaspManager.destroy();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The free port is handed to the manager, and connecting to it shows the manager listens
        // there.
        Environment.setManagementPort(port);
        fm = FaspManager.getSingleton();
        assertTrue(fm.isRunning());
        new Socket("localhost", port).close();

        XferParams params = new XferParams();
        // 800 kbps keeps the 1,000,000-byte upload running long enough to destroy the manager
        // midway.
        params.targetRateKbps = 800;
        File dest = tmp.newFolder("dest");
        EventLog log = new EventLog();
        fm.startTransfer(upload(params, dest, file("src/big.bin", 1000000)), log);
        log.await(TransferEvent.PROGRESS);
        FaspManager.destroy();

        assertFalse(stillRunning());
        File copy = new File(dest, "big.bin");
        // A copy that stops growing while still shorter than the source shows that destroy ended
        // the running ascp.
        assertTrue("ascp went on after destroy", stopsGrowing(copy));
        assertTrue(copy.length() < 1000000);
    }

    /**
     * Polls every 50 ms for up to 5 seconds and reports whether the manager is still running at
     * the end.
     */
    private boolean stillRunning() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (fm.isRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return fm.isRunning();
    }

    /** ascp writes ten times a second while it runs: a file that keeps its size for a second is done. */
    private static boolean stopsGrowing(File file) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // -1 never equals a length, so the first pass only records the size; two equal readings a
        // second apart return true, and ten seconds of growth return false.
        long size = -1;
        while (System.currentTimeMillis() < deadline) {
            if (size == file.length()) {
                return true;
            }
            size = file.length();
            Thread.sleep(1000);
        }
        return false;
    }

    @Test
    public void anEmptyPasswordEndsTheSessionAndCredentialsReachAscp() throws Exception {
        File dest = tmp.newFolder("dest");
        XferParams params = new XferParams();
        params.cookie = "cookie-9";
        params.token = "token-9";
        LocalLocation local = new LocalLocation();
        local.addPath(file("src/a.bin", 100).getPath());
        // An empty password fails authentication, yet the cookie and token must still show in the
        // stats and nothing may reach dest.
        RemoteLocation remote = new RemoteLocation("localhost", "user", "");
        remote.addPath(dest.getPath());
        EventLog log = new EventLog();

        fm.startTransfer(new TransferOrder(local, remote, params), log);
        SessionStats stats = log.await(TransferEvent.SESSION_ERROR);

        assertEquals(SessionState.FAILED, stats.getState());
        assertTrue(stats.getErrorDescription(), stats.getErrorDescription().contains("Authentication failed"));
        assertEquals("cookie-9", stats.getCookie());
        assertEquals("token-9", stats.getToken());
        assertFalse(new File(dest, "a.bin").exists());
    }

    @Test
    public void launchFailuresEndTheSession() throws Exception {
        File dest = tmp.newFolder("dest");
        File a = file("src/a.bin", 100);
        Environment.setFasp2ScpPath(new File(tmp.getRoot(), "no/ascp").getPath());
        try {
            // A path with no file behind it fails at once, with startTransfer itself throwing
            // LaunchException.
            fm.startTransfer(upload(new XferParams(), dest, a));
            fail("launched a missing ascp");
        } catch (LaunchException e) {
            // expected
        }

        File quits = tmp.newFile("quits");
        // The script exits 3 at once, so it launches but never talks to the manager.
        Files.write(quits.toPath(), "#!/bin/sh\nexit 3\n".getBytes());
        assertTrue(quits.setExecutable(true));
        Environment.setFasp2ScpPath(quits.getPath());
        EventLog log = new EventLog();
        long start = System.currentTimeMillis();
        fm.startTransfer(upload(new XferParams(), dest, a), log);
        SessionStats stats = log.await(TransferEvent.SESSION_ERROR);

        // The failure is expected no sooner than 5 seconds after the start, with error code 11
        // rather than the script's exit status.
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertEquals(11, stats.getErrorCode());
        assertEquals(SessionState.FAILED, stats.getState());
    }
}
