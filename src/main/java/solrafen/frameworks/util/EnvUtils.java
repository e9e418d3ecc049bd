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
     * Returns the Java runtime version, read from the runtime version string: its second number
     * for 1.5 (java5), 1.8 and the like, else its first, such as 11 for "11.0.2". Returns 5 if
     * that is not a number.
     * @return Java runtime version as major version (ignoring the minor and maintenance values)
     */
    public static int jreVersion() {

        // Not synchronized; concurrent first calls may both detect the version, with the same
        // result.
        if (jreVersion == UNINITIALIZED) {

            final String version = System.getProperty("java.runtime.version");
            // "1.8.0_292-b10" gives 8, "11.0.2+9" gives 11 and "17.0.15+6" gives 17.
            final String[] numbers = version.split("[^0-9]+");
            jreVersion = ConversionUtils.intFromString(
                    "1".equals(numbers[0]) && numbers.length > 1 ? numbers[1] : numbers[0], 5, true);
            LOGGER.debug("Detected JRE version: " + jreVersion + " (" + version + ")");
        }

        return jreVersion;
    }

}
