package com.valrinex.faspmanager;

/**
 * <p>
 * Indicates that an initialization failed.
 * </p>
 * 
 * 
 */
public class InitializationException extends FaspManagerException {
    /**
     * Keeps the serialized form compatible across builds.
     */
    private static final long serialVersionUID = -704026791850139640L;

    /**
     * Constructs a new InitializationException that has null as its detail message.
     */
    InitializationException() {
    }

    /**
     * Constructs a new InitializationException with the specified detail message.
     * 
     * @param message
     *            the exception's detail message
     */
    InitializationException(String message) {
        // The constructors are package-private, so only classes in this package can create this
        // exception.
        super(message);
    }

    /**
     * Constructs a new InitializationException with the specified detail message and cause.
     * 
     * @param message
     *            the exception's detail message
     * @param cause
     *            the exception's cause
     */
    InitializationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new InitializationException with the specified cause.
     * 
     * @param cause
     *            the exception's cause
     */
    InitializationException(Throwable cause) {
        super(cause);
    }
}
