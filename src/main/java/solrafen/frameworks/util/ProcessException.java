package solrafen.frameworks.util;

/** Thrown when an external process cannot be started or run. */
public class ProcessException extends Exception {
    private static final long serialVersionUID = 4613212298155270470L;

    /**
     * One catch of this type also covers the fork and command-length subclasses.
     */
    public ProcessException(final String message) {
        super(message);
    }

    public ProcessException(final Throwable cause) {
        super(cause);
    }
}
