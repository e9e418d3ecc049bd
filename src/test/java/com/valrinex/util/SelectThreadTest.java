package com.valrinex.util;

import static org.junit.Assert.assertFalse;

import java.nio.channels.SocketChannel;

import org.junit.Test;

/**
 * The select thread under the management port: listeners that close are dropped.
 */
public class SelectThreadTest {

    @Test(timeout = 30000)
    public void aClosedListenerIsDroppedAndTheThreadStops() throws Exception {
        // The handler accepts nothing; only the listening channel is registered.
        SelectHandler handler = new SelectHandler() {
            @Override
            public SelectHandler selectAccepted(SocketChannel sc) {
                return null;
            }

            @Override
            public void selectClosed(SocketChannel sc) {
            }

            @Override
            public void selectRead(SocketChannel sc) {
            }
        };
        SelectThread thread = new SelectThread();
        thread.startServer(handler);
        thread.start();

        // The closed listener is dropped asynchronously, so the list is polled, bounded by the
        // test's 30 s timeout.
        thread.closeChannels(handler);
        // the select thread drops the closed listener on its next pass, within the test's timeout
        while (!thread.getChannels(handler).isEmpty()) {
            Thread.sleep(20);
        }
        thread.terminate();
        // join is bounded so that a thread that ignores terminate fails the assertion instead of
        // hanging.
        thread.join(10000);
        assertFalse(thread.isAlive());
    }
}
