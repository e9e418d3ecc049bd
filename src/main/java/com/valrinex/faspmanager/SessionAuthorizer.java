package com.valrinex.faspmanager;

/**
 * Decides whether a server session started by another end may go on; set it with
 * {@link FaspManager#setAuthorizer(SessionAuthorizer)}.
 */
public interface SessionAuthorizer {

    /**
     * @param stats the session asking for authorization
     * @return true to allow the transfer, false to deny it
     */
    boolean authorizationRequest(SessionStats stats);
}
