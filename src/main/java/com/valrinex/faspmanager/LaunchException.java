package com.valrinex.faspmanager;

/**
 * <p>
 * Indicates that the launching of the ascp binary failed or failed authentication at some point.
 * </p>
 * 
 * 
 */
public class LaunchException extends FaspManagerException {
    /**
     * Keeps the serialized form compatible across builds.
     */
    private static final long serialVersionUID = 8503504824824561176L;

    /**
     * Constructs a new LaunchException that has null as its detail message.
     */
    LaunchException() {
    }

    /**
     * Constructs a new LaunchException with the specified detail message.
     * 
     * @param message
     *            the exception's detail message
     */
    LaunchException(String message) {
        // The constructors are package-private, so only classes in this package can create this
        // exception.
        super(message);
    }

    /**
     * Constructs a new LaunchException with the specified detail message and cause.
     * 
     * @param message
     *            the exception's detail message
     * @param cause
     *            the exception's cause
     */
    LaunchException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new LaunchException with the specified cause.
     * 
     * @param cause
     *            the exception's cause
     */
    LaunchException(Throwable cause) {
        super(cause);
    }
}
