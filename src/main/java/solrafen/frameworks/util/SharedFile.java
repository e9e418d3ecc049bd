package solrafen.frameworks.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A File that remembers its last read or written contents and modification time, so it can tell
 * when another writer changed it.
 */
public class SharedFile extends File {
	private static final Logger LOGGER = LoggerFactory.getLogger(SharedFile.class);
	private static final long serialVersionUID = -902128800418887414L;
	private String mContents = null;
	private long mLastModifiedTime = 0;

	/**
	 * Create a SharedFile from a parent File and a String containing the child path.
	 * 
	 * @param pParent
	 * @param pChild
	 */
	public SharedFile(File pParent, String pChild) {
		super(pParent, pChild);
	}

	/**
	 * Create a SharedFile from a String containing a complete path.
	 * 
	 * @param pPathname
	 */
	public SharedFile(String pPathname) {
		super(pPathname);
	}

	/**
	 * Create a SharedFile from a String containing both a parent and a child path.
	 * 
	 * @param pParent
	 * @param pChild
	 */
	public SharedFile(String pParent, String pChild) {
		super(pParent, pChild);
	}

	/**
	 * Create a SharedFile from a URI
	 * 
	 * @param pUri
	 */
	public SharedFile(URI pUri) {
		super(pUri);
	}

	public String getContents() {
		return mContents;
	}

	/**
	 * Read contents from the File. This detects whether the file has been modified and creates a
	 * backup before returning the contents and a warning message if the file has been modified.
	 * The file contents are also available afterwards from getContents().
	 * 
	 * @return A pair of the file contents and the warning message if the file has been modified,
	 *         otherwise null.
	 * @throws IOException
	 */
	public Pair<String, String> readContents() throws IOException {
		String warningMsg = null;
		// A stored time of 0 means the file was never read or written through this object, so the
		// first access never creates a backup.
		if (mLastModifiedTime != 0 && mLastModifiedTime != lastModified()) {
			warningMsg = "File \"" + getAbsolutePath() + "\" was modified by someone else.  Creating backup.";
			LOGGER.warn(warningMsg);
			FileUtils.createBackup(this);
		}
		mContents = FileUtils.readFileContents(this, "UTF-8");
		// The time is taken again after reading, so later calls compare against this read.
		mLastModifiedTime = lastModified();
		return new Pair<String, String>(mContents, warningMsg);
	}

	/**
	 * Write contents to the File. This detects whether the file has been modified and creates a
	 * backup before writing and returns a warning message if the file has been modified. It also
	 * detects when the new contents do not differ from the existing file contents and writes
	 * nothing to disk in that case.
	 * 
	 * @return The warning message if the file has been modified, otherwise null.
	 * @throws IOException
	 */
	public String writeToFile(String pContents) throws IOException {
		if (pContents == null) {
			// Null is written as an empty file.
			pContents = "";
		}
		// in-memory contents the same as file contents.
		if (mContents != null && mContents.equals(pContents)) {
			return null;
		}
		String warningMsg = null;
		if (mLastModifiedTime != 0 && mLastModifiedTime != lastModified()) {
			warningMsg = "The file \"" + getAbsolutePath()
					+ "\" was modified by someone else.  Creating backup before writing.";
			LOGGER.warn(warningMsg);
			FileUtils.createBackup(this);
		}
		FileUtils.writeToFile(this, pContents, "UTF-8");
		mContents = pContents;
		// The stored time is updated after writing, so the next write does not treat this object's
		// own write as an outside change.
		mLastModifiedTime = lastModified();
		return warningMsg;
	}
}
