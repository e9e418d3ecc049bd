/*
 * Checks sessions that reach this manager from the other end of a transfer. With server sessions
 * enabled, the manager's own upload to localhost comes back to it as a second, other-initiated
 * session. Each test pairs a client log for the upload with a ServerLog for that incoming session,
 * and an Authorizer records each request and allows or denies it.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * M11: sessions that the other end of a transfer starts, reported through the port file, and the authorizer.
 * The stand-in plays that other end for the transfers this same manager starts.
 */
public class ServerSessionTest extends TransferTestBase {

    /** Records the stats it is asked with, and answers as told. */
    static class Authorizer implements SessionAuthorizer {
        /**
         * Each session the manager asks about, in order; the first test expects exactly one entry
         * per upload.
         */
        final List<SessionStats> asked = new ArrayList<>();
        final boolean allow;

        Authorizer(boolean allow) {
            this.allow = allow;
        }

        @Override
        public synchronized boolean authorizationRequest(SessionStats stats) {
            asked.add(stats);
            return allow;
        }
    }

    /** Events of the sessions that another end started. */
    static class ServerLog extends EventLog {
        @Override
        public synchronized void fileSessionEvent(TransferEvent event, SessionStats s, FileInfo info) {
            // Passes on only the events whose stats say the other end started the session, so
            // await never matches a client event.
            if (s.isOtherInitiated()) {
                super.fileSessionEvent(event, s, info);
            }
        }
    }

    @Test
    public void reportsServerSessionsAndAsksTheAuthorizer() throws Exception {
        File a = file("src/a.bin", 3000);
        File dest = tmp.newFolder("dest");
        fm.listenForServerSessions(true);
        File portFile = new File(Environment.getPortFilePath());
        // Enabling server sessions writes a port file, whose folder must be stubs/var/run/solrafen
        // under the working directory.
        assertEquals(new File("stubs/var/run/solrafen").getCanonicalPath(), portFile.getParent());
        Authorizer authorizer = new Authorizer(true);
        fm.setAuthorizer(authorizer);
        ServerLog server = new ServerLog();
        fm.addListener(server);
        EventLog client = new EventLog();

        fm.startTransfer(upload(new XferParams(), dest, a), client);
        SessionStats stats = server.await(TransferEvent.SESSION_STOP);
        // Waiting for both stops makes sure the copy is complete before its content is compared.
        client.await(TransferEvent.SESSION_STOP);

        assertSameContent(a, new File(dest, "a.bin"));
        assertTrue(stats.isOtherInitiated());
        assertTrue(stats.isRemote());
        assertEquals(1, stats.getFilesComplete());
        assertTrue(server.events().contains(TransferEvent.FILE_START));
        assertEquals(1, authorizer.asked.size());
        // The authorizer saw the same session the server log reports, with the remote user "user".
        assertEquals(stats.getId(), authorizer.asked.get(0).getId());
        assertEquals("user", authorizer.asked.get(0).getUser());
        assertTrue(authorizer.asked.get(0).isRemote());

        fm.listenForServerSessions(false);
        // Disabling server sessions removes the port file.
        assertFalse(portFile.exists());
    }

    @Test
    public void aDeniedTransferCopiesNothing() throws Exception {
        File a = file("src/a.bin", 3000);
        File dest = tmp.newFolder("dest");
        fm.listenForServerSessions(true);
        // A denying authorizer fails both sides: the client sees an error mentioning "denied", the
        // server session ends FAILED, and no file is written.
        fm.setAuthorizer(new Authorizer(false));
        ServerLog server = new ServerLog();
        fm.addListener(server);
        EventLog client = new EventLog();

        fm.startTransfer(upload(new XferParams(), dest, a), client);
        SessionStats stats = client.await(TransferEvent.SESSION_ERROR);

        assertTrue(stats.getErrorDescription(), stats.getErrorDescription().contains("denied"));
        assertEquals(SessionState.FAILED, server.await(TransferEvent.SESSION_ERROR).getState());
        assertFalse(new File(dest, "a.bin").exists());
        fm.listenForServerSessions(false);
    }

    @Test
    public void withoutAnAuthorizerAnEnabledCheckAllows() throws Exception {
        File a = file("src/a.bin", 3000);
        File dest = tmp.newFolder("dest");
        fm.listenForServerSessions(true);
        // Turning authorization on with no authorizer set must still let the upload through.
        fm.setAuthorizationEnabled(true);
        ServerLog server = new ServerLog();
        fm.addListener(server);

        fm.startTransfer(upload(new XferParams(), dest, a));
        server.await(TransferEvent.SESSION_STOP);

        assertSameContent(a, new File(dest, "a.bin"));
        fm.listenForServerSessions(false);
    }
}
