/*
 * Session lifecycle states, each carrying a display label that toString returns in place of the
 * constant name.
 */
package com.valrinex.faspmanager;

public enum SessionState {
    AUTHENTICATING("Authenticating"),
    CANCELED("Canceled"),
    CANCELING("Canceling"),
    CONNECTING("Connecting"),
    /**
     * Some labels differ from their names: FAILED prints "Error", FINISHED "Complete", IDLE
     * "Started".
     */
    FAILED("Error"),
    FINISHED("Complete"),
    IDLE("Started"),
    STARTING("Starting"),
    TRANSFERRING("Transferring");

    private String name;

    private SessionState(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
