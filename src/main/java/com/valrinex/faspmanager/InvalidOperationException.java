package com.valrinex.faspmanager;

/**
 * <p>
 * Indicates that an not permitted operation was invoked. This is a programmatic error.
 * </p>
 * 
 */
public class InvalidOperationException extends FaspManagerException {

    /**
     * Keeps the serialized form compatible across builds.
     */
    private static final long serialVersionUID = -2829099549950631339L;

    /**
     * Constructs a new InvalidOperationException that has null as its detail message.
     */
    InvalidOperationException() {
    }

    /**
     * Constructs a new InvalidOperationException with the specified detail message.
     * 
     * @param message
     *            the exception's detail message
     */
    InvalidOperationException(String message) {
        // The constructors are package-private, so only classes in this package can create this
        // exception.
        super(message);
    }

    /**
     * Constructs a new InvalidOperationException with the specified detail message and cause.
     * 
     * @param message
     *            the exception's detail message
     * @param cause
     *            the exception's cause
     */
    InvalidOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new InvalidOperationException with the specified cause.
     * 
     * @param cause
     *            the exception's cause
     */
    InvalidOperationException(Throwable cause) {
        super(cause);
    }
}
