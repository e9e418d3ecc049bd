package solrafen.frameworks.util;

/** Program-wide constants.
 */
public class Constants {

    /** Newline character for different systems; Windows uses a longer newline sequence. */
    public static String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * 0xFFFF is 65535, the largest TCP or UDP port.
     */
    public static final int PORT_MAX       = 0xFFFF;
    public static final int PORT_MIN       = 0;

    /** Well-known ports, reserved for system use. */
    public static final int PORT_WELL_KNOWN_MIN = 1;
    public static final int PORT_WELL_KNOWN_MAX = 1023;
    public static final int PORT_REGISTERED_MIN = PORT_WELL_KNOWN_MAX + 1;
    /**
     * 0xBFFF is 49151, so the ephemeral range below runs from 49152 to 65535.
     */
    public static final int PORT_REGISTERED_MAX = 0xBFFF;

    public static final int PORT_EPHEMERAL_MIN = PORT_REGISTERED_MAX + 1;
    public static final int PORT_EPHEMERAL_MAX = PORT_MAX;
}
