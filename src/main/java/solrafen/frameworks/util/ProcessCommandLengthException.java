package solrafen.frameworks.util;

/** Thrown when a command line is longer than the platform allows. */
public class ProcessCommandLengthException extends ProcessException {
    private static final long serialVersionUID = 7036392146829954711L;

    /** @param maxLength The longest command line, in characters, that the platform accepts. */
    public ProcessCommandLengthException(final int maxLength) {
        // The limit goes only into the message, as the exception keeps no field for it.
        super("The command line exceeds the maximum length of " + maxLength + " characters.");
    }
}
