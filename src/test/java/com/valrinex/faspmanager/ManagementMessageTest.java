/*
 * Plays the ascp end of the management connection. It opens a socket to the manager's management
 * port, writes hand-built messages in the FASPMGR text format, and checks the session events the
 * manager publishes. Each check waits on the shared event log, so a message's effect is seen only
 * after the manager has read and dispatched it.
 */
package com.valrinex.faspmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * M13: management messages as a peer writes them to the management port, and the session rules they drive.
 */
public class ManagementMessageTest {

    private FaspManager fm;
    private Socket peer;
    private final TransferTestBase.EventLog log = new TransferTestBase.EventLog();

    @Before
    public void connect() throws Exception {
        int port;
        // Binding port 0 and then closing the socket finds a free port for the manager to take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Environment.setFasp2ScpPath(TransferTestBase.ASCP);
        Environment.setManagementPort(port);
        fm = FaspManager.getSingleton();
        fm.addListener(log);
        peer = new Socket("localhost", port);
    }

    @After
    public void close() throws Exception {
        peer.close();
        FaspManager.destroy();
    }

    private void send(String text) throws Exception {
        OutputStream out = peer.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String message(String version, String type, String... lines) {
        // A message is the FASPMGR header line, a Type line, one line per field, and a blank line
        // that ends it.
        StringBuilder sb = new StringBuilder("FASPMGR " + version + "\nType: " + type + "\n");
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return sb.append('\n').toString();
    }

    @Test
    public void readsSeveralMessagesInOneReadAndOneSplitOverTwo() throws Exception {
        String stats = message("2", "STATS", "File: /f", "Size: 100", "Written: 40", "FileBytes: 40");
        send(message("2", "INIT", "Operation: Transfer", "SessionId: s-1", "User: bob", "Direction: Send")
                + message("2", "SESSION") + stats.substring(0, 30));
        SessionStats started = log.await(TransferEvent.SESSION_START);
        assertEquals(SessionState.STARTING, started.getState());
        assertEquals("bob", started.getUser());

        // The rest of STATS completes it and starts the file; DONE with 100 bytes then ends the
        // session.
        send(stats.substring(30) + message("2", "DONE", "FileBytes: 100"));

        assertEquals(SessionState.TRANSFERRING, log.await(TransferEvent.FILE_START).getState());
        SessionStats done = log.await(TransferEvent.SESSION_STOP);
        assertEquals(SessionState.FINISHED, done.getState());
        assertEquals(100, done.getTotalWrittenBytes());
        // No order was started here, so the session counts as started by the other end.
        assertTrue(done.isOtherInitiated());
    }

    @Test
    public void fasp1CountsLostAndTransferredBytesAndBanksThemOnFileErrors() throws Exception {
        send(message("1", "INIT", "Operation: Transfer", "Encryption: No")
                + message("1", "STATS", "File: /a", "BlockInfo: 0/0/5", "Written: 10000", "StartByte: 4000"));
        SessionStats first = log.await(TransferEvent.FILE_START);
        // Version 1 counts lost bytes as the third BlockInfo field times 1428, here 7140, and
        // transferred bytes as Written minus StartByte, 10000 - 4000 = 6000.
        assertEquals(5 * 1428, first.getTotalLostBytes());
        assertEquals(6000, first.getTotalTransferredBytes());
        assertEquals(10000, first.getTotalWrittenBytes());

        send(message("1", "FILEERROR", "File: /a", "BlockInfo: 0/0/5", "Written: 10000", "StartByte: 4000", "Code: 2")
                + message("1", "STATS", "File: /b", "BlockInfo: 0/0/1", "Written: 500", "StartByte: 0"));
        SessionStats second = log.await(TransferEvent.FILE_START, 2);

        // The failed file's counts stay in the totals and /b's are added: 5 + 1 blocks lost, 6000
        // + 500 transferred, 10000 + 500 written.
        assertEquals(6 * 1428, second.getTotalLostBytes());
        assertEquals(6500, second.getTotalTransferredBytes());
        assertEquals(10500, second.getTotalWrittenBytes());
        assertEquals(1, second.getFilesFailed());
    }

    @Test
    public void anErrorWhileCancelingEndsCanceled() throws Exception {
        send(message("2", "INIT", "Operation: Transfer") + message("2", "SESSION"));
        String id = log.await(TransferEvent.SESSION_START).getId();
        send(message("2", "NOTIFICATION", "BWMeasurement: 4500"));
        assertEquals(4500, log.await(TransferEvent.BANDWIDTH_MEASUREMENT).getMeasuredLinkRateKbps());

        fm.cancelTransfer(id);
        BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
        // Canceling writes a CANCEL message back to the peer, and its first two lines are read
        // here.
        assertEquals("FASPMGR 2", in.readLine());
        assertEquals("Type: CANCEL", in.readLine());
        send(message("2", "STATS", "File: /a", "Written: 1"));
        // A STATS that arrives after the cancel leaves the session CANCELING.
        assertEquals(SessionState.CANCELING, log.await(TransferEvent.FILE_START).getState());
        send(message("2", "ERROR", "Code: 8", "Description: canceled"));

        SessionStats stats = log.await(TransferEvent.SESSION_ERROR);
        // The ERROR that follows ends the session CANCELED, not FAILED, and keeps error code 8.
        assertEquals(SessionState.CANCELED, stats.getState());
        assertEquals(8, stats.getErrorCode());
    }
}
