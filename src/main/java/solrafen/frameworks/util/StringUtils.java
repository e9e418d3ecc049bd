package solrafen.frameworks.util;

import java.awt.Component;
import java.awt.Graphics;
import java.text.Collator;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUtils {
	private static final Logger LOGGER			= LoggerFactory.getLogger(StringUtils.class);
	public static Collator		sCaseInsensitiveCollator = null;
	public static Collator		sCaseSensitiveCollator = null;

	public static String addPeriod(String p_Input) {
		if (p_Input.length() > 0 && p_Input.charAt(p_Input.length() - 1) == '.') {
			return p_Input;
		}
		return p_Input + ".";
	}

	public static String addQuotes(String p_String) {
		if (p_String.length() == 0) {
			return "\"\"";
		}
		if (p_String.charAt(0) != '"') {
			p_String = '"' + p_String;
		}
		if (p_String.charAt(p_String.length() - 1) != '"') {
			p_String = p_String + '"';
		}
		return p_String;
	}

	public static String addQuotesIfWindows(String p_String) {
		if (MiscUtils.isWindows()) {
			return StringUtils.addQuotes(p_String);
		}
		return p_String;
	}

	public static String camelizeUnderscored(String p_String, boolean p_CapitalizeFirst) {
		// Null and "" are returned unchanged. A leading underscore gives an empty first word, which
		// stays empty. Each later word must be non-empty; a double underscore makes substring
		// throw.
		if (p_String == null || p_String.length() == 0) {
			return p_String;
		}
		String[] words = p_String.split("_");
		String camelStr = "";
		if (p_CapitalizeFirst && words[0].length() > 0) {
		    camelStr += words[0].substring(0, 1).toUpperCase(Locale.US);
		    camelStr += words[0].substring(1).toLowerCase(Locale.US);
		} else {
		    camelStr += words[0].toLowerCase(Locale.US);
		}
		for (int i = 1; i < words.length; ++i) {
		    camelStr += words[i].substring(0, 1).toUpperCase(Locale.US);
		    camelStr += words[i].substring(1).toLowerCase(Locale.US);
		}
		return camelStr;
	}
	
	public static Collator getCaseInsensitiveCollator() {
		if (sCaseInsensitiveCollator == null) {
		    sCaseInsensitiveCollator = Collator.getInstance();
		    sCaseInsensitiveCollator.setStrength(Collator.SECONDARY);
		    sCaseInsensitiveCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
		}
		return sCaseInsensitiveCollator;
	}
	
	public static Collator getCaseSensitiveCollator() {
		if (sCaseSensitiveCollator == null) {
		    sCaseSensitiveCollator = Collator.getInstance();
		    sCaseSensitiveCollator.setStrength(Collator.TERTIARY);
		    sCaseSensitiveCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
		}
		return sCaseSensitiveCollator;
	}

	/**
	 * Get the height, in pixels, of p_String when used with p_Component.
	 * 
	 * @param p_String String to get the height for
	 * @param p_Component Component that the String is to be used with
	 * @return the height of p_String
	 */
	public static int height(String p_String, Component p_Component) {
		return p_Component.getFontMetrics(p_Component.getFont()).getHeight();
	}

	/**
	 * Get the height, in pixels, of p_String when used with p_Graphics.
	 * 
	 * @param p_String String to get the height for
	 * @param p_Graphics Graphics that the String is to be used with
	 * @return the height of p_String
	 */
	public static int height(String p_String, Graphics p_Graphics) {
		return p_Graphics.getFontMetrics(p_Graphics.getFont()).getHeight();
	}

	/**
	 * Return the plural form of p_Singular if p_Quantity is not 1.
	 * 
	 * @param p_Singular
	 * @param p_Quantity
	 * @return
	 */
	public static String pluralize(String p_Singular, int p_Quantity) {
		if (p_Singular == null) {
			return null;
		}
		if (p_Quantity == 1) {
			return p_Singular;
		}
		return p_Singular + "s";
	}

	/**
	 * Remove any characters that are invalid on any Unix/Windows platforms.
	 * 
	 * @param p_String
	 * @return
	 */
	public static String sanitizeFileName(String p_String) {
		// Removes / \ ? % * : | " < >; for example "a:b?.txt" becomes "ab.txt".
		return p_String.replaceAll("[/\\\\?%*:|\"<>]", "");
	}

	/**
	 * Strip all trailing slashes or Windows' backslashes off of the provided p_Path.
	 * 
	 * @param p_Path
	 * @return the stripped path, or null if p_Path is null.
	 */
	public static String stripTrailingSlashes(String p_Path) {
		if (p_Path == null) {
			return null;
		}
		int pos = p_Path.length() - 1;
		// A path made only of slashes becomes "".
		while (pos >= 0 && (p_Path.charAt(pos) == '/' || p_Path.charAt(pos) == '\\')) {
			--pos;
		}
		return p_Path.substring(0, pos + 1);
	}

	public static String toUnicodeEscaped(String p_Input, boolean p_UpperCaseHex) {
		if (p_Input == null) {
			return null;
		}

		StringBuffer l_ReturnValue = new StringBuffer();
		char l_Character;
		int l_Loop;
		int l_MaxLoop = p_Input.length();

		for (l_Loop = 0; l_Loop < l_MaxLoop; ++l_Loop) {
			l_Character = p_Input.charAt(l_Loop);
			// keep normal ascii characters
			if (l_Character <= '\u007f') {
				l_ReturnValue.append(l_Character);
			}
			else {
				l_ReturnValue.append("\\u");
				// create the unicode hexadecimal code
				String l_HexStr = null;
				if (p_UpperCaseHex) {
					l_HexStr = Integer.toHexString(l_Character).toUpperCase(Locale.US);
				}
				else {
					l_HexStr = Integer.toHexString(l_Character).toLowerCase(Locale.US);
				}
				// add leading zeros (if any)
				int l_ZeroCount = 4 - l_HexStr.length();
				for (int l_Counter = 0; l_Counter < l_ZeroCount; ++l_Counter) {
					l_ReturnValue.append('0');
				}
				l_ReturnValue.append(l_HexStr);
			}
		}
		return l_ReturnValue.toString();
	}

	/**
	 * Get the width, in pixels, of p_String when used with p_Component.
	 * 
	 * @param p_String String to get the width for
	 * @param p_Component Component that the String is to be used with
	 * @return the width of p_String
	 */
	public static int width(String p_String, Component p_Component) {
		return p_Component.getFontMetrics(p_Component.getFont()).stringWidth(p_String);
	}

	/**
	 * Get the width, in pixels, of p_String when used with p_Graphics.
	 * 
	 * @param p_String String to get the width for
	 * @param p_Graphics Graphics that the String is to be used with
	 * @return the width of p_String
	 */
	public static int width(String p_String, Graphics p_Graphics) {
		return p_Graphics.getFontMetrics(p_Graphics.getFont()).stringWidth(p_String);
	}
}
