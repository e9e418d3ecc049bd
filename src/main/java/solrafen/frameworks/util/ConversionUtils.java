package solrafen.frameworks.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General utility methods for converting between types.
 */
public class ConversionUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConversionUtils.class);

    /**
     * Converts a {@code String} to a {@code boolean}.  Returns a default
     * value if {@code source} is null or cannot be cast to a
     * boolean. Useful for eliminating multiple try-catch blocks.  Logs errors by default.
     *
     * @param source a {@code String} to convert to a primitive
     * type, if possible.
     * @param defaultValue a {@code boolean} representing the default
     * value to be returned if {@code source} cannot be converted to
     * the appropriate type.
     * @return the typecast value of {@code source}, or {@code
     * defaultValue} if {@code source} cannot be cast. Never null.
     * @see #longFromString(String, long)
     */
    public static boolean booleanFromString(final String source, final boolean defaultValue) {

        return booleanFromString(source, defaultValue, true);
    }

    /**
     * Converts a {@code String} to a {@code boolean}.  Returns a default
     * value if {@code source} is null or cannot be cast to a
     * boolean. Useful for eliminating multiple try-catch blocks.
     *
     * @param source a {@code String} to convert to a primitive
     * type, if possible.
     * @param defaultValue a {@code boolean} representing the default
     * value to be returned if {@code source} cannot be converted to
     * the appropriate type.
     * @param logErrors Whether to log warnings if any errors occur.
     * @return the typecast value of {@code source}, or {@code
     * defaultValue} if {@code source} cannot be cast. Never null.
     * @see #longFromString(String, long)
     */
    public static boolean booleanFromString(final String source, final boolean defaultValue, final boolean logErrors) {

        if (source == null) {

            return defaultValue;
        }

        final String value = source.trim();
        try {
            // parseBoolean gives false for any text but "true", so other text than "false" is
            // refused here first, and defaultValue returned.
            if (!"false".equalsIgnoreCase(value) && !"true".equalsIgnoreCase(value)) {
                throw new IllegalArgumentException("Not a boolean: " + source);
            }
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            if (logErrors) {
                LOGGER.warn(e.getLocalizedMessage(), e);
            }
            return defaultValue;
        }
    }

    /**
     * Converts a {@code String} to a {@code double}.  Returns a default
     * value if {@code source} is null or cannot be cast to a
     * double. Useful for eliminating multiple try-catch blocks.  Logs errors by default.
     *
     * @param source a {@code String} to convert to a primitive
     * type, if possible.
     * @param defaultValue a {@code double} representing the default
     * value to be returned if {@code source} cannot be converted to
     * the appropriate type.
     * @return the typecast value of {@code source}, or {@code
     * defaultValue} if {@code source} cannot be cast. Never null.
     * @see #longFromString(String, long)
     */
    public static double doubleFromString(final String source, final double defaultValue) {

        return doubleFromString(source, defaultValue, true);
    }

    /**
     * Converts a {@code String} to a {@code double}.  Returns a default
     * value if {@code source} is null or cannot be cast to a
     * double. Useful for eliminating multiple try-catch blocks.
     *
     * @param source a {@code String} to convert to a primitive
     * type, if possible.
     * @param defaultValue a {@code double} representing the default
     * value to be returned if {@code source} cannot be converted to
     * the appropriate type.
     * @param logErrors Whether to log warnings if any errors occur.
     * @return the typecast value of {@code source}, or {@code
     * defaultValue} if {@code source} cannot be cast. Never null.
     * @see #longFromString(String, long)
     */
    public static double doubleFromString(final String source, final double defaultValue, final boolean logErrors) {

        if (source == null) {

            return defaultValue;
        }

        String s = source.trim();

        try {
            // The first attempt uses Java's locale-independent format with '.' as decimal point.
            return Double.parseDouble(s);
        } catch (final NumberFormatException e) {

            NumberFormat nf = NumberFormat.getInstance();
            if (nf instanceof DecimalFormat) {

                // Retry with the default locale's decimal separator mapped to '.', e.g. "3,5"
                // becomes 3.5 where ',' is the separator.
                char sep = ((DecimalFormat)nf).getDecimalFormatSymbols().getDecimalSeparator();

                s = s.replace(sep, '.');

                try {
                    return Double.parseDouble(s);
                } catch (final NumberFormatException ne) {
                    // Fall through and log below.
                }
            }

            // The logged exception is the first parse failure, not the retry's.
            if (logErrors) {
                LOGGER.warn(e.getLocalizedMessage(), e);
            }

            return defaultValue;
        }
    }

    /**
     * Converts a filetime value to long representing the same value in Java time units (milliseconds).
     *
     * @param filetime A filetime value as a long
     * @return The value in milliseconds since 1/1/1970.
     */
    public static long filetimeToJavaTime(long filetime) {

        // The filetime value is in 100ns units, starting from Jan 01 1601 00:00:00 UTC.  Java time is
        // in milliseconds, starting from Jan 01 1970 00:00:00 UTC.
        // First subtract the difference between the two epochs in 100ns units, then convert to milliseconds.
        long epochDiff = 116444736000000000L;

        // 116444736000000000 100ns units is the span from 1601-01-01 to 1970-01-01; e.g. that
        // value alone maps to 0 ms.
        filetime -= epochDiff;

        // 10000 units of 100ns make one millisecond; division truncates toward zero.
        filetime /= 10000;

        return filetime;
    }

    /**
     * Converts a {@code String} to a {@code float}.  Returns a default
     * value if {@code source} is null or cannot be cast to a
     * float. Useful for eliminating multiple try-catch blocks.  Logs errors by default.
     *
     * @param source a {@code String} to convert to a primitive
     * type, if possible.
     * @param defaultValue a {@code float} representing the default
     * value to be returned if {@code source} cannot be converted to
     * the appropriate type.
     * @return the typecast value of {@code source}, or {@code
     * defaultValue} if {@code source} cannot be cast. Never null.
     * @see #longFromString(String, long)
     */
    public static float floatFromString(final String source, final float defaultValue) {

        return floatFromString(source, defaultValue, true);
    }

    /**
     * Converts a {@code String} to a {@code float}.  Returns a default
     * value if {@code source} is null or cannot be cast to a
     * float. Useful for eliminating multiple try-catch blocks.
     *
     * @param source a {@code String} to convert to a primitive
     * type, if possible.
     * @param defaultValue a {@code float} representing the default
     * value to be returned if {@code source} cannot be converted to
     * the appropriate type.
     * @param logErrors Whether to log warnings if any errors occur.
     * @return the typecast value of {@code source}, or {@code
     * defaultValue} if {@code source} cannot be cast. Never null.
     * @see #longFromString(String, long)
     */
    public static float floatFromString(final String source, final float defaultValue, final boolean logErrors) {

        if (source == null) {

            return defaultValue;
        }
        String s = source.trim();

        try {
            return Float.parseFloat(s);
        } catch (final NumberFormatException e) {

            NumberFormat nf = NumberFormat.getInstance();
            if (nf instanceof DecimalFormat) {

                char sep = ((DecimalFormat)nf).getDecimalFormatSymbols().getDecimalSeparator();

                s = s.replace(sep, '.');

                try {
                    return Float.parseFloat(s);
                } catch (final NumberFormatException ne) {
                    // Fall through and log below.
                }
            }

            if (logErrors) {
                LOGGER.warn(e.getLocalizedMessage(), e);
            }

            return defaultValue;
        }
    }

    /**
     * Converts a {@code String} to an {@code int}.  Returns a default
     * value if {@code source} is null or cannot be cast to an
     * integer. Useful for eliminating multiple try-catch blocks. Logs errors by default.
     *
     * @param source a {@code String} to convert to a primitive
     * type, if possible.
     * @param defaultValue an {@code int} representing the default
     * value to be returned if {@code source} cannot be converted to
     * the appropriate type.
     * @return the typecast value of {@code source}, or {@code
     * defaultValue} if {@code source} cannot be cast. Never null.
     * @see #longFromString(String, long)
     */
    public static int intFromString(final String source, final int defaultValue) {

        return intFromString(source, defaultValue, true);
    }

    /**
     * Converts a {@code String} to an {@code int}.  Returns a default
     * value if {@code source} is null or cannot be cast to an
     * integer. Useful for eliminating multiple try-catch blocks.
     *
     * @param source a {@code String} to convert to a primitive
     * type, if possible.
     * @param defaultValue an {@code int} representing the default
     * value to be returned if {@code source} cannot be converted to
     * the appropriate type.
     * @param logErrors Whether to log warnings if any errors occur.
     * @return the typecast value of {@code source}, or {@code
     * defaultValue} if {@code source} cannot be cast. Never null.
     * @see #longFromString(String, long)
     */
    public static int intFromString(final String source, final int defaultValue, final boolean logErrors) {

        if (source == null) {

            return defaultValue;
        }
        try {
            // Integer.parseInt rejects a leading '+'-free decimal out of int range, so overflow
            // also returns defaultValue.
            return Integer.parseInt(source.trim());
        } catch (Exception e) {
            if (logErrors) {
                LOGGER.warn(e.getLocalizedMessage(), e);
            }
            return defaultValue;
        }
    }

    /**
     * Converts a {@code String} to a {@code long}.  Returns a default
     * value if {@code source} is null or cannot be cast to a
     * long. Useful for eliminating multiple try-catch blocks.  Logs errors by default.
     *
     * @param source a {@code String} to convert to a primitive
     * type, if possible.
     * @param defaultValue a {@code long} representing the default
     * value to be returned if {@code source} cannot be converted to
     * the appropriate type.
     * @return the typecast value of {@code source}, or {@code
     * defaultValue} if {@code source} cannot be cast. Never null.
     * @see #longFromString(String, long)
     */
    public static long longFromString(final String source, final long defaultValue) {

        return longFromString(source, defaultValue, true);
    }

    /**
     * Converts a {@code String} to a {@code long}.  Returns a default
     * value if {@code source} is null or cannot be cast to a
     * long. Useful for eliminating multiple try-catch blocks.
     *
     * @param source a {@code String} to convert to a primitive
     * type, if possible.
     * @param defaultValue a {@code long} representing the default
     * value to be returned if {@code source} cannot be converted to
     * the appropriate type.
     * @param logErrors Whether to log warnings if any errors occur.
     * @return the typecast value of {@code source}, or {@code
     * defaultValue} if {@code source} cannot be cast. Never null.
     * @see #longFromString(String, long)
     */
    public static long longFromString(final String source, final long defaultValue, final boolean logErrors) {
        if (source == null) {

            return defaultValue;
        }
        try {
            return Long.parseLong(source.trim());
        } catch (Exception e) {
            if (logErrors) {
                LOGGER.warn(e.getLocalizedMessage(), e);
            }
            return defaultValue;
        }
    }

    /**
     * Converts a {@code Date} to a long representing milliseconds.
     *
     * @param pDate a {@code Date} to convert to an {@code long}
     * @return a {@code long} representing {@code pDate} in milliseconds
     */
    public static long millisFromDate(final Date pDate) {

        final Calendar    calendar = Calendar.getInstance();
        calendar.setTime(pDate);
        return calendar.getTimeInMillis();
    }

    /**
     * Gets the names of all of the files in an array of files and returns them in an array of {@code String}s in the
     * same order.
     *
     * @param    files    an array of {@code File}s
     * @return   an array of {@code String}s corresponding to the names of the files in the same order
     * @see       File#getName()
     */
    public static String[] nameStringsFromFiles(final File[] files) {

        // Null input gives null output, not an empty array; a null element inside the array
        // throws.
        if (files == null) {
            LOGGER.error("Null argument: files");
            return null;
        }
        final String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        return names;
    }

    /**
     * Returns a String from the InputStream. Each byte read becomes one character;
     * no character set decoding is done.
     *
     * @param in An {@code InputStream}
     * @return a {@code String} containing one character per byte read from {@code in}
     * @throws IOException    if an I/O error occurs while reading the stream
     */
    public static String stringFromInputStream(InputStream in) throws IOException {

        int ptr = 0;
        in = new BufferedInputStream(in);
        StringBuffer buffer = new StringBuffer();
        while ((ptr = in.read()) != -1) {

            // Each byte 0..255 becomes the char with the same code, so non-ASCII text is not
            // decoded as UTF-8.
            buffer.append((char) ptr);
        }
        return buffer.toString();
    }

    /**
     * Converts a {@code String} to a {@code boolean}. Logs errors and returns false if the given
     * {@code String} is null or cannot be cast to a boolean.
     *
     * @param pString the {@code String} to convert to a primitive
     * type, if possible.
     *
     * @return the boolean value of {@code pString}, or false if {@code pString} cannot be cast, or is null
     */
    public static boolean toBooleanLogErrors(final String pString) {

        return toBooleanLogErrors(pString, false);
    }

    /**
     * Converts a {@code String} to a {@code boolean}. Logs errors and returns a default
     * value if the given {@code String} is null or cannot be cast to a boolean.
     *
     * @param pString the {@code String} to convert to a primitive
     * type, if possible.
     * @param defaultValue the default
     * value to be returned if {@code pString} cannot be converted to
     * the appropriate type.
     * @return the typecast value of {@code pString}, or {@code defaultValue} if {@code pString} cannot be cast
     */
    public static boolean toBooleanLogErrors(final String pString, final boolean defaultValue) {

        return booleanFromString(pString, defaultValue, true);
    }

    /**
     * Decodes a byte array from the given hex string, the form of which is as encoded by {@code toHex()}.
     *
     * @param pHex a {@code String} encoding a byte array in hex
     * @return a byte array decoded from {@code pHex}
     */
    public static byte[] toBytesFromHex(final String pHex) {

        // Null or odd-length input yields an empty array rather than an error.
        if ((pHex == null) || ((pHex.length() % 2) != 0)) {
            return new byte[0];
        }
        byte[] bytes = new byte[pHex.length() / 2];

        try {
            for (int i = 0; i < bytes.length; i++) {
                // Each byte comes from two hex digits at offset 2*i.
                int x = Integer.parseInt(pHex.substring(2 * i, 2 * i + 2), 16);

                // Values above 127 are mapped with the same custom rule toHex uses, x to -(x -
                // 127), so "ff" (255) gives -128; this is not two's complement.
                if (x > 127) {
                    x = -(x - 127);
                }
                bytes[i] = (byte) x;
            }
        } catch (Exception e) {
            // A bad digit is logged and the remaining bytes stay 0, so a partly filled array is
            // returned.
            LOGGER.error(e.getLocalizedMessage(), e);
        }

        return bytes;
    }

    /**
     * Converts a {@code String} to an {@code Enum} value of the given type. If there is no value with the given name,
     * then a requested default value will be returned.
     *
     * @param pType the type of {@link Enum} which should be given a value from {@code pString}
     * @param pString the value to convert to an Enum, if possible.
     * @param defaultValue the default value to be returned if {@code pString} cannot be converted
     * @return the {@code pType} value corresponding to the {@code pString} name, or {@code defaultValue} if at least
     * one of the following is true: <li>The given {@code pType} does not contain a value with the given {@code pString}
     * as its name</li> <li>{@code pString} is null</li>
     */
    public static <T extends Enum<T>> T toEnum(final Class<T> pType, final String pString, final T defaultValue) {

        // This overload does not log unrecognized values.
        return toEnum(pType, pString, defaultValue, false);
    }

    /**
     * Converts a {@code String} to an {@code Enum} value of the given type. If there is no value with the given name,
     * then a requested default value will be returned.
     *
     * @param pType the type of {@link Enum} which should be given a value from {@code pString}
     * @param pString the value to convert to an Enum, if possible.
     * @param defaultValue the default value to be returned if {@code pString} cannot be converted
     * @param pLogError Whether to log error messages.
     * @return the {@code pType} value corresponding to the {@code pString} name, or {@code defaultValue} if at least
     * one of the following is true: <li>The given {@code pType} does not contain a value with the given {@code pString}
     * as its name</li> <li>{@code pString} is null</li>
     */
    public static <T extends Enum<T>> T toEnum(final Class<T> pType, final String pString,
                                               final T defaultValue, final boolean pLogError) {

        if (pString == null) {
            return defaultValue;
        }
        T e = defaultValue;
        try {
            // Matching is exact and case-sensitive against the constant name; the string is not
            // trimmed.
            e = Enum.valueOf(pType, pString);
        } catch (IllegalArgumentException ex) {
            if (pLogError) {
                LOGGER.warn("Unrecognized value for enum " + pType.getSimpleName() + ": " + pString);
            }
        }
        return e;
    }

    /**
     * Encodes a byte array into a {@code String} in hex.
     *
     * @param bytes a byte array to encode in hex
     * @return a String encoding of the byte array in hex
     */
    public static String toHex(final byte[] bytes) {

        String s = "";
        for (byte b : bytes) {

            int i;

            if (b < 0) {
                // Negative bytes become -b + 127, from 128 to 255, always two hex digits, matching
                // toBytesFromHex.
                i = -b + 127;
            } else {
                // Pads values below 16 to two digits so the decoder can split every two
                // characters.
                if (b < (byte) 0x10) {
                    s = s + "0";
                }
                i = b;
            }

            s = s + Integer.toHexString(i);
        }

        return s;
    }

    /**
     * Converts a {@code String} to an {@code int}. Logs errors and returns {@code 0} if the given
     * {@code String} is null or cannot be cast to an integer.
     *
     * @param pString the {@code String} to convert to a primitive
     * type, if possible.
     * @return the typecast value of {@code pString}, or {@code 0} if {@code pString} cannot be cast, or is null
     */
    public static int toIntLogErrors(final String pString) {

        return toIntLogErrors(pString, 0);
    }

    /**
     * Converts a {@code String} to an {@code int}. Logs errors and returns a default
     * value if the given {@code String} is null or cannot be cast to an integer.
     *
     * @param pString the {@code String} to convert to a primitive
     * type, if possible.
     * @param defaultValue an {@code int} representing the default
     * value to be returned if {@code pString} cannot be converted to
     * the appropriate type.
     * @return the typecast value of {@code pString}, or {@code defaultValue} if {@code pString} cannot be cast
     */
    public static int toIntLogErrors(final String pString, final int defaultValue) {

        if (pString == null) {

            return defaultValue;
        }
        try {
            return Integer.parseInt(pString.trim());
        } catch (Exception e) {
            LOGGER.warn("Error converting \"" + pString + "\" to integer: " + e.getLocalizedMessage(), e);
            return defaultValue;
        }
    }
}
