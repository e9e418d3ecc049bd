package solrafen.frameworks.util;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Utility functions that provide a formatted string from various data types.
 *
 */
public class PrintUtils {
    private static final Logger logger = LoggerFactory.getLogger(PrintUtils.class);
	
	/**
	 * Returns null if the array or separator is null, and "" for an empty array. Bytes print as
	 * signed decimals: {1, -1} with "," gives "1,-1".
	 */
	public static String stringFromArray(byte[] array, String separator) {
	    if ((array != null) && (separator != null)) {
	        String s = "";
	        for (int i = 0; i < array.length; i++) {
	            s += array[i];
	            if (array.length - i > 1) {
	                s += separator;
	            }
	        }
	        return s;
	    } else {
	        return null;
	    }
	}
	public static String stringFromArray(int[] array, String separator) {
	    if ((array != null) && (separator != null)) {
	        String s = "";
	        for (int i = 0; i < array.length; i++) {
	            s += String.valueOf(array[i]);
	            if (array.length - i > 1) {
	                s += separator;
	            }
	        }
	        return s;
	    }
	    return null;
	}
	public static String stringFromArray(Object[] array, String separator) {
	    if ((array != null) && (separator != null)) {
    		String s = "";
    		for (int i=0; i < array.length; i++) {
    			s += array[i];
    			if (array.length - i > 1) {
    			    s += separator;
    			}
    		}
    		return s;
	    }
	    return null;
	}
	
	/** Gets the exception and its stack trace 
	 * @param e exception object
	 * @return string
	 * */
	public static String stringFromExceptionWithStack(Exception e){
		// One stack frame per line with no trailing newline. Causes are not included.
		String s = "Exception: " + e + "\n";
		StackTraceElement[] st = e.getStackTrace();
		//Print stack elements
		for(int i = 0; i < st.length; i++){
			s += st[i].toString() + (i != st.length -1 ? "\n" : "");
		}
		return s;
	}

    public static String stringFromHashMap(HashMap<?, ?> hash) {
        return stringFromHashMap(hash, null, null);
    }

    public static String stringFromHashMap(HashMap<?, ?> hash, String assignment, String separator) {
        // A null assignment or separator falls back to "=" or ", ". Entry order follows HashMap
        // iteration, the trailing separator is removed, and an empty map gives "".
        if (assignment == null) {
            assignment = "=";
        }
        if (separator == null) {
            separator = ", ";
        }
        String s = "";
        for (Object key : hash.keySet()) {
            s += key.toString() + assignment + hash.get(key) + separator;
        }
        if (s.length() == 0) {
            return s;
        }
        return s.substring(0, s.length() - separator.length());
    }
	
	/** Get formatted bandwidth - string contains three significant digits and units suffix.
	 * @param bps bits per second
	 * @return string with a formatted data rate and units suffix
	 * */
	public static String stringFromRate(long bps){
		// The loop stops once the value is below a million of the current unit, and the last three
		// digits become one truncated decimal. Example: 1500000 becomes 1500 with prefix M and
		// prints "1.5 Mbps". 999 gives "0.9 Kbps", so the blank prefix is never used.
		char[] prefixes = new char[] {' ','K','M','G','T','P','E','Z','Y'};
		long integer, fraction;
		int i = 1;

		integer = bps;
		// Shift until we have a three digit whole number
		while(integer >= 1000000L && i < prefixes.length-1){integer /=1000L; i++;}
		
		// Add fraction to get four significant digits
		fraction = (integer % 1000)*10 / 1000;
		
		return "" + (integer/1000) + "." + fraction + " " + prefixes[i] + "bps";
	}
	
	/** Get formatted bytes - string contains three significant digits and units suffix.
	 * @param size bytes
	 * @return string with a formatted byte count and units suffix
	 * */
	public static String stringFromSize(double size){
		// Divides by 1024 per step up to PB, with at most one decimal, formatted for the default
		// locale. Example: 1536 gives "1.5 KB".
		String[] unit = new String[] {"B","KB","MB","GB","TB","PB"};
		int i = 0;

		// Shift until we have a three digit whole number
		while(size >= 1024 && i < unit.length-1){size /=1024; i++;}

		NumberFormat formatter = NumberFormat.getNumberInstance();
		formatter.setMaximumFractionDigits(1);

		return formatter.format(size) + " " + unit[i];
	}
	
	/** Get formatted fraction - string contains three significant digits and units suffix.
	 * @param numerator bytes
	 * @param denominator bytes
	 * @return string with a formatted byte fraction and units suffix
	 * */
	public static String stringFromSizeFraction(long numerator, long denominator) {
	    if (numerator == denominator) {
	        return stringFromSize(numerator);
	    }
	    // Both values are divided by 1024, truncating, until the denominator is at most 9999.
	    // Example: 5000000 and 10000000 give "4882 / 9765 KB".
	    String[] unit = new String[] {"B","KB","MB","GB","TB","PB"};
	    int i = 0;
		
	    // Shift until we have a four digit whole number
	    while(denominator > 9999 && i < unit.length-1){denominator /=1024;numerator/=1024;i++;}
		
	    return "" + numerator +" / " + denominator + " " + unit[i];
	}
	public static String stringFromSizeFraction(String numerator, String denominator) {
	    // A value that fails to parse stays 0 after the error is logged.
	    long lnum = 0, lden = 0;
	    try {
	        lnum = Long.valueOf(numerator);
	        lden = Long.valueOf(denominator);
	    } catch(Exception e){
	        logger.error(e.getLocalizedMessage(), e);
	    }
	    return stringFromSizeFraction(lnum, lden);
	}

	/** Convert seconds to time period string
	 * @param seconds seconds
	 * @return string in the form of "()d ()h" or "()h ()m" or "()m ()s" or "()s"
	 * */
	public static String timePeriodStringFromSeconds(long seconds) {
		// Examples: 90000 gives "1d 1h", 3661 gives "1h 1m", and 125 gives "2m 5s". Negative input
		// prints as plain seconds, for example "-125s".
		long component1, component2;
		long days = seconds / 86400;
		if(days > 0){ // 24*60*60
			// Rounded to whole hours first, so 47h 59m 59s gives 2d 0h, not 1d 24h.
			final long roundedHours = Math.round(seconds / 3600d);
			component1 = roundedHours / 24;
			component2 = roundedHours % 24;
			return component1 + "d " + component2 + "h";
		}
		else {
			long hours = seconds / 3600;
			if(hours > 0){
				final long roundedMinutes = Math.round(seconds / 60d);
				component1 = roundedMinutes / 60;
				component2 = roundedMinutes % 60;
				return component1 + "h " + component2 + "m";
			}
			else
			{
				long minutes = seconds / 60;
				if(minutes > 0){
					component1 = minutes;
					component2 = seconds % 60;
					return component1 + "m " + component2 + "s";
				}
				else {
					return seconds + "s";
				}
			}
		}
	}
	
	/** Get formatted time string from calendar, relative to the current day when no format is given.
	 */
    public static String timeStringFromCalendar(Calendar time) {
        return timeStringFromCalendar(time, null);
    }
    public static String timeStringFromCalendar(Calendar time, String format) {
		if (format == null) {
			GregorianCalendar now = new GregorianCalendar();
			// Within the current month of the current year: print the time only for today, or mark
			// tomorrow/yesterday; otherwise show the month and day with the time
			if (now.get(GregorianCalendar.YEAR) == time.get(GregorianCalendar.YEAR)
					&& now.get(GregorianCalendar.MONTH) == time.get(GregorianCalendar.MONTH)) {
			    // Tomorrow and yesterday are found by comparing day numbers within the same month,
			    // so a neighbouring day in another month gets the full date format.
			    if (now.get(GregorianCalendar.DAY_OF_MONTH) == time.get(GregorianCalendar.DAY_OF_MONTH)) {
			        format = "h:mm a";
			    } else if ((now.get(GregorianCalendar.DAY_OF_MONTH) + 1) == time.get(GregorianCalendar.DAY_OF_MONTH)) {
			        format = "'Tomorrow at' h:mm a";
			    } else if ((now.get(GregorianCalendar.DAY_OF_MONTH) - 1) == time.get(GregorianCalendar.DAY_OF_MONTH)) {
			        format = "'Yesterday at' h:mm a";
			    } else {
			        format = "MMMM d 'at' h:mm a";
			    }
			} else {
				format = "MMMM d 'at' h:mm a";
			}

		}
		// The formatter uses the default time zone and locale, not the Calendar's own zone.
		SimpleDateFormat formatter = new SimpleDateFormat(format);

		return formatter.format(time.getTime());
	}
	
    /** Get formatted time string from the given Unix epoch time (in milliseconds), adjusted by the API to account for the local timezone.
     */
    public static String timeStringFromEpoch(long ms) {
        return timeStringFromEpoch(ms, null);
    }
    public static String timeStringFromEpoch(long ms, String format) {
        GregorianCalendar time = new GregorianCalendar();
        time.setTimeInMillis(ms);
        return timeStringFromCalendar(time, format);
    }
}
