package solrafen.frameworks.util;

/** Thrown when the operating system could not start (fork) a process. */
public class ProcessForkException extends ProcessException {
    private static final long serialVersionUID = -2719416290457512003L;

    /**
     * Without a cause, only the fixed message is kept; the other constructor keeps the cause.
     */
    public ProcessForkException() {
        super("Unable to start process");
    }

    public ProcessForkException(final Throwable cause) {
        super(cause);
    }
}
