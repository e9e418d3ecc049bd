/*
 * Thrown when a job fails validation, for example a transfer order with missing paths. Each
 * constructor passes its message or cause to FaspManagerException.
 */
package com.valrinex.faspmanager;

/**
 * The requested job fails validation checks.
 */
public class ValidationException extends FaspManagerException {

    private static final long serialVersionUID = 2561083981976035623L;

    ValidationException() {
    }

    ValidationException(String message) {
        super(message);
    }

    ValidationException(String message, Throwable e) {
        super(message, e);
    }

    ValidationException(Throwable e) {
        super(e);
    }

}
