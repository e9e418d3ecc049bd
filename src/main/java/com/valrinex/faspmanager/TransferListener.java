package com.valrinex.faspmanager;

import java.util.EventListener;

/**
 * Receives the events of transfer sessions; register it with
 * {@link FaspManager#addListener(TransferListener)} or
 * {@link FaspManager#addSessionListener(String, TransferListener)}.
 */
public interface TransferListener extends EventListener {

    /**
     * Called for each event of a session.
     *
     * @param event the event
     * @param stats a snapshot of the session's state
     * @param info the file the event concerns, or null
     */
    void fileSessionEvent(TransferEvent event, SessionStats stats, FileInfo info);
}
