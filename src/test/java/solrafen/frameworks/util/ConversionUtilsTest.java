/*
 * Pins the behaviour of four utility classes with exact expected values: string conversions that
 * fall back to a default, hex round trips, readable sizes, rates and periods, string transforms
 * and collators, and Pair equality. The default locale is set to US once for the class, because
 * several expected strings depend on digit grouping and AM/PM.
 */
package solrafen.frameworks.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * U7: ConversionUtils, PrintUtils, StringUtils and Pair.
 */
public class ConversionUtilsTest {

    @BeforeClass
    public static void usLocale() {
        // Locale.setDefault is JVM-wide and isn't restored, so classes run later in the same JVM
        // also see US.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void convertsStringsWithDefaultsOnBadInput() throws Exception {
        // Input is trimmed before parsing; trailing characters, as in 12x, or null give the
        // default 7.
        assertEquals(12, ConversionUtils.intFromString(" 12 ", 7));
        assertEquals(7, ConversionUtils.intFromString("12x", 7));
        assertEquals(7, ConversionUtils.intFromString(null, 7));
        // A value beyond the long range returns the default instead of throwing.
        assertEquals(-1L, ConversionUtils.longFromString("99999999999999999999", -1L, false));
        assertEquals(3.5, ConversionUtils.doubleFromString("3.5", 0), 0);
        assertEquals(1.5f, ConversionUtils.floatFromString("x", 1.5f, false), 0);
        assertTrue(ConversionUtils.booleanFromString("TRUE", false));
        assertTrue(ConversionUtils.booleanFromString(null, true));
        assertTrue(ConversionUtils.booleanFromString("yes", true, false));
        assertFalse(ConversionUtils.booleanFromString(" false ", true));
        // An unparseable boolean yields the given default; toIntLogErrors has no default parameter
        // and returns 0.
        assertTrue(ConversionUtils.toBooleanLogErrors("maybe", true));
        assertEquals(0, ConversionUtils.toIntLogErrors("x"));
        assertEquals(TimeUnit.DAYS, ConversionUtils.toEnum(TimeUnit.class, "DAYS", TimeUnit.SECONDS));
        // With the extra true argument, lowercase "days" does not match DAYS, and the default
        // comes back.
        assertEquals(TimeUnit.SECONDS, ConversionUtils.toEnum(TimeUnit.class, "days", TimeUnit.SECONDS, true));
        assertEquals(TimeUnit.SECONDS, ConversionUtils.toEnum(TimeUnit.class, null, TimeUnit.SECONDS));
        assertEquals(0, ConversionUtils.filetimeToJavaTime(116444736000000000L));
        assertEquals("\u00c3\u00a9", ConversionUtils.stringFromInputStream(
                new ByteArrayInputStream("\u00e9".getBytes("UTF-8"))));
    }

    @Test
    public void hexGoesBothWays() {
        byte[] bytes = {0, 15, 16, 127, -1, -128};
        String hex = ConversionUtils.toHex(bytes);
        assertEquals("000f107f80ff", hex);
        assertArrayEquals(bytes, ConversionUtils.toBytesFromHex(hex));
        // An odd-length string gives an empty array, and an invalid pair such as zz decodes to 0
        // while the valid pairs before it are kept.
        assertArrayEquals(new byte[0], ConversionUtils.toBytesFromHex("abc"));
        assertArrayEquals(new byte[] {1, 0}, ConversionUtils.toBytesFromHex("01zz"));
    }

    @Test
    public void printsSizesRatesAndPeriods() {
        // Sizes step by 1024, so 1536 / 1024 = 1.5 KB, while 1000 stays in bytes with US digit
        // grouping.
        assertEquals("1.5 KB", PrintUtils.stringFromSize(1536));
        assertEquals("1,000 B", PrintUtils.stringFromSize(1000));
        assertEquals("2 GB", PrintUtils.stringFromSize(2L * 1024 * 1024 * 1024));
        // Both parts are shown in KB with the fraction dropped: 5000/1024 = 4.88 shows as 4 and
        // 20000/1024 = 19.53 as 19; equal parts print once, as 10 B.
        assertEquals("4 / 19 KB", PrintUtils.stringFromSizeFraction(5000, 20000));
        assertEquals("10 B", PrintUtils.stringFromSizeFraction("10", "10"));
        // Rates step by 1000: 1500000 is 1.5 Mbps, and 2000 keeps one decimal as 2.0 Kbps.
        assertEquals("1.5 Mbps", PrintUtils.stringFromRate(1500000));
        assertEquals("2.0 Kbps", PrintUtils.stringFromRate(2000));
        // Only the two largest units print: 90061 s = 86400 + 3600 + 61 gives 1d 1h, and 3725 s =
        // 1h 2m 5s gives 1h 2m.
        assertEquals("1d 1h", PrintUtils.timePeriodStringFromSeconds(90061));
        assertEquals("1h 2m", PrintUtils.timePeriodStringFromSeconds(3725));
        assertEquals("2m 5s", PrintUtils.timePeriodStringFromSeconds(125));
        assertEquals("5s", PrintUtils.timePeriodStringFromSeconds(5));
        assertEquals("a, 1", PrintUtils.stringFromArray(new Object[] {"a", 1}, ", "));
        // With an int[] and a null separator, the result is null.
        assertNull(PrintUtils.stringFromArray(new int[] {1}, null));
        // GregorianCalendar counts months from 0, so month 0 is January.
        assertEquals("2020-01-02 13:05",
                PrintUtils.timeStringFromCalendar(new GregorianCalendar(2020, 0, 2, 13, 5), "yyyy-MM-dd HH:mm"));
        // The default pattern under the US locale gives hour, minutes and AM or PM.
        assertTrue(PrintUtils.timeStringFromCalendar(new GregorianCalendar()).matches("\\d{1,2}:\\d\\d [AP]M"));
    }

    @Test
    public void transformsStrings() {
        // Underscored words become camel case, and the boolean chooses an upper or a lower first
        // letter.
        assertEquals("setLicenseId", StringUtils.camelizeUnderscored("SET_LICENSE_ID", false));
        assertEquals("SetName", StringUtils.camelizeUnderscored("set_NAME", true));
        assertEquals("file", StringUtils.pluralize("file", 1));
        assertEquals("files", StringUtils.pluralize("file", 0));
        // Characters such as : and ? are removed, not replaced.
        assertEquals("ab.txt", StringUtils.sanitizeFileName("a:b?.txt"));
        // The input's trailing quote is not doubled: x plus a quote comes back as a quoted x, and
        // empty input gives two quotes.
        assertEquals("\"x\"", StringUtils.addQuotes("x\""));
        assertEquals("\"\"", StringUtils.addQuotes(""));
        // Expects no quotes, which holds when the tests are not running on Windows.
        assertEquals("x", StringUtils.addQuotesIfWindows("x"));
        assertEquals("End.", StringUtils.addPeriod("End"));
        // Both kinds of slash are stripped, so a string made only of slashes becomes empty.
        assertEquals("", StringUtils.stripTrailingSlashes("//\\"));
        assertEquals("caf\\u00e9", StringUtils.toUnicodeEscaped("caf\u00e9", false));
        assertTrue(StringUtils.getCaseInsensitiveCollator().compare("abc", "ABC") == 0);
        assertFalse(StringUtils.getCaseSensitiveCollator().compare("abc", "ABC") == 0);
    }

    @Test
    public void pairsCompareBothElements() {
        Pair<String, Integer> pair = new Pair<String, Integer>("a", 1);
        assertEquals(pair, new Pair<String, Integer>("a", 1));
        assertEquals(pair.hashCode(), new Pair<String, Integer>("a", 1).hashCode());
        assertNotEquals(pair, new Pair<String, Integer>("a", 2));
        assertNotEquals(pair, "a=1");
        assertEquals(new Pair<String, String>(null, null), new Pair<String, String>(null, null));
        // Null elements are allowed: two all-null pairs are equal and hash to 0.
        assertEquals(0, new Pair<String, String>(null, null).hashCode());
        // setValue returns the previous value, and toString joins the two elements with =.
        assertEquals(Integer.valueOf(1), pair.setValue(2));
        assertEquals("a=2", pair.toString());
    }
}
