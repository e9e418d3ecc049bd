package com.valrinex.faspmanager;

/**
 * The state of a single file (or chunk) in a transfer.
 */
public enum FileState {
    FAILED("Error"),
    FINISHED("Complete"),
    /**
     * IDLE shows as "Started", not as idle.
     */
    IDLE("Started"),
    TRANSFERRING("Transferring");

    private String name;

    private FileState(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
