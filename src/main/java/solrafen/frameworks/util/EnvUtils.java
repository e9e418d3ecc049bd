package solrafen.frameworks.util;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Contains utilities for system details, such as Java runtime version. */
public final class EnvUtils {

    /** Flag indicating whether the file system is assumed to be case sensitive: true on Unix systems
     * other than macOS.
     */
    public static final boolean IS_CASE_SENSITIVE_FILE_SYSTEM =
                                                        SystemUtils.IS_OS_UNIX && !SystemUtils.IS_OS_MAC;

    /** Marker for a not yet detected JRE version. */
    private static final int UNINITIALIZED = -1;

    /** Java major version; uninitialized until needed. */
    private static int jreVersion = UNINITIALIZED;

    /** SLF4J logger for this class. */
    public static final Logger LOGGER = LoggerFactory.getLogger(EnvUtils.class);

    /**
     * Returns the Java runtime version, read from the third character of the runtime version
     * string. For 1.5 (java5), returns 5, etc. Returns 5 if that character is not a number.
     * @return Java runtime version as major version (ignoring the minor and maintenance values)
     */
    public static int jreVersion() {

        // Not synchronized; concurrent first calls may both detect the version, with the same
        // result.
        if (jreVersion == UNINITIALIZED) {

            final String version = System.getProperty("java.runtime.version");
            // Only one character is read: "1.8.0" gives 8, while "11.0.2" gives 1 and "17" gives
            // the default 5 via a failed parse or out-of-range substring.
            jreVersion = ConversionUtils.intFromString(version.substring(2, 3), 5, true);
            LOGGER.debug("Detected JRE version: " + jreVersion + " (" + version + ")");
        }

        return jreVersion;
    }

}
