package com.valrinex.faspmanager;

/**
 * The request cannot be completed because the job is in the wrong state.
 */
public class StateException extends FaspManagerException {

    private static final long serialVersionUID = 5091480520186103297L;

    /**
     * Thrown when a job is asked to do something its current state does not allow.
     */
    StateException() {
    }

    StateException(String message) {
        super(message);
    }

    StateException(String message, Throwable e) {
        super(message, e);
    }

    StateException(Throwable e) {
        super(e);
    }
}
