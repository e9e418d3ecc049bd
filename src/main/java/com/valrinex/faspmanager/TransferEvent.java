/*
 * Lists the kinds of transfer events. Each constant carries a readable label, set once by its
 * constructor, which getDescription returns.
 */
package com.valrinex.faspmanager;

/**
 * A transfer event.
 */
public enum TransferEvent {
    BANDWIDTH_MEASUREMENT("Bandwidth Measurement"),
    CONNECTING("Connecting"),
    FILE_ERROR("File Error"),
    FILE_START("File Start"),
    FILE_STOP("File Stop"),
    PROGRESS("Progress"),
    RATE_MODIFICATION("Rate Modification"),
    SESSION_ERROR("Session Error"),
    SESSION_START("Session Start"),
    SESSION_STOP("Session Stop");

    public String getDescription() {
        return description;
    }

    private TransferEvent(String description) {
        this.description = description;
    }

    private final String description;
}
