package solrafen.frameworks.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties whose keys() come back sorted and which track unsaved changes so that save() writes
 * only when something changed.
 */
public class SortedProperties extends Properties {
	private static final Logger LOGGER = LoggerFactory.getLogger(SortedProperties.class);
    private static final long serialVersionUID = 4990625590235485660L;

    private boolean mDirty = false;
	private SharedFile mFile = null;

	public SortedProperties() {
	}

	/**
	 * You must call one of the load(...) methods befor being able to call save.
	 */
	public SortedProperties(String pPath) {
		mFile = new SharedFile(pPath);
	}

	public boolean isDirty() {
		return mDirty;
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		// Sorts a copy of the key set, so all keys must be mutually comparable, such as all
		// Strings, or Arrays.sort throws.
		final Object keys[] = keySet().toArray();
		Arrays.sort(keys);
		return new Enumeration<Object>() {
			int i = 0;

			public boolean hasMoreElements() {
				return i < keys.length;
			}

			public Object nextElement() {
				return keys[i++];
			}
		};
	}

	/**
	 * Uses the internal state (mFile.getAbsolutePath()) to load the properties from file.
	 * 
	 * @return Any modification warning or null.
	 * @throws IOException
	 */
	public String load() throws IOException {
		// Only the no-argument constructor leaves mFile null, and calling this then throws
		// NullPointerException.
		Pair<String, String> returnValue = mFile.readContents();
		if (returnValue.getA() != null) {
			load(new ByteArrayInputStream(returnValue.getA().getBytes("UTF-8")));
		}
		return returnValue.getB();
	}

	/**
	 * Uses the internal state (mFile.getAbsolutePath()) to save the properties to file.
	 * 
	 * @return Any modification warning or null.
	 * @throws IOException
	 */
	public String save() throws IOException {
		// Only changes made through setProperty mark the object dirty; put() and load() do not.
		if (!isDirty()) {
			return null;
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		store(outputStream, null);
		String warningMsg = mFile.writeToFile(new String(outputStream.toByteArray(), "UTF-8"));
		mDirty = false;
		return warningMsg;
	}

	@Override
	public synchronized Object setProperty(String pKey, String pValue) {
		String currentValue = getProperty(pKey);
		// Setting an equal value returns early, so it does not mark the object dirty.
		if ((currentValue == null && pValue == null)
				|| (currentValue != null && currentValue.equals(pValue))) {
			return currentValue;
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.debug("Setting property " + pKey + " from \"" + currentValue + "\" to \""
					+ pValue + "\"");
		}
		mDirty = true;
		return super.setProperty(pKey, pValue);
	}
}
