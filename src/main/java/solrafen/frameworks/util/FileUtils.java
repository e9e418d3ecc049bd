package solrafen.frameworks.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);
	
	private static FileAttributesComparator sFileAttributesComparator = null;
	
	private static FileComparator sFileComparator = null;
	
	private static FileModifiedDateComparator sFileModifiedDateComparator = null;
	
	public static final String BACKUP_FILE_EXTENSION = ".bak";
	
	public static boolean canWrite(String path) {
		File file = new File(path);
		
		if(!file.canWrite()) {
			return false;
		}
		
		if(MiscUtils.isWindows()) {
			// on windows we need to check if we can create a file or directory
			if(file.isDirectory()) {
				try {
					// On Windows canWrite() can report true for a directory that cannot actually
					// be written to. Creating a real temporary file is the reliable test. If the
					// delete fails, the file is removed when the JVM exits.
					File tmp = File.createTempFile("temp", ".temp", file);
					if(!tmp.delete()) {
						tmp.deleteOnExit();
					}
				} catch (IOException ex) {
					LOGGER.debug(path + " is not a writable directory: " + ex.getLocalizedMessage());
					return false;
				}
				
			} else {
				try {
					// open for append so we don't overwrite the file when we
					// close it
					new FileOutputStream(file, true).close();
				} catch (IOException ex) {
					LOGGER.debug(path + " is not writable: " + ex.getLocalizedMessage());
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Small wrapper around the call to chmod. Executes the command and checks the stderr stream for output. If any, it
	 * throws an Exception.
	 * 
	 * @param file
	 *            File
	 * @param mode
	 *            String that holds the permission to be passed to chmod, as described in the chmod man page.
	 * @throws FileException
	 */
	public static void chmod(File file, String mode) throws FileException, ProcessException {
		if(!MiscUtils.isPosix()) {
			return;
		}
		
		LOGGER.info("Setting permissions for " + file.getAbsolutePath() + " to " + mode);
		String[] result = ProcessUtils.execProcessAndWait(new String[]{"chmod", mode, file.getAbsolutePath()}, null);
		
		// chmod's stderr is taken as its error channel: any stderr output is treated as failure,
		// whatever the exit status. result[1] is assumed to hold stderr.
		if(result[1].length() != 0) {
			throw new FileException("Unable to set file permissions for " + file.getAbsolutePath() + ": " + result[1],
					file);
		}
	}

	/**
	 * Concatenates path parts onto a base path.
	 * @param basePath
	 * @param parts
	 * @return
	 */
	public static String concat(String basePath, String... parts) {
		if (null == basePath) {
			LOGGER.warn("null basePath argument: " + basePath);
		}
		String fullPath = basePath;
		for (String part : parts) {
			if (null == part) {
				LOGGER.warn("null part argument: " + part);
			}
			fullPath = FilenameUtils.concat(fullPath, part);
		}
		return fullPath;
	}

	/**
	 * Creates a backup file using the commons FileUtils.copyFile() method. If a file exists with the same name, we append a number to the extension.
	 * 
	 * @param file
	 * 
	 * @return The backup file object created by this method.
	 * 
	 * @throws IOException
	 */
	public static File createBackup(File file) throws IOException {
		File backup = new File(file.getPath() + FileUtils.BACKUP_FILE_EXTENSION);

		// The first backup is "name.bak", and later ones are "name.2.bak", "name.3.bak" and so on.
		// An existing backup is never overwritten.
		int x = 2;
		while(backup.exists()) {
			backup = new File(file.getPath() + "." + x + BACKUP_FILE_EXTENSION);
			x++;
		}

		org.apache.commons.io.FileUtils.copyFile(file, backup);

		return backup;
	}

	/**
	 * Creates pFile if it does not exist and sets its permissions to pMode.
	 * If the file exists, no action is taken. If the file does not exist, it
	 * is created using <code>createNewFile()</code> and <code>chmod()</code>
	 * is called with pFile and pMode.
	 * 
	 * @param pFile
	 *            The file to create if it does not exist
	 * @param pMode
	 *            Mode argument to use with <code>chmod</code>
	 * @throws IOException
	 *             If the file could not be created.
	 * @throws ProcessException
	 *             If chmod could not be run
	 * @throws NullPointerException
	 *             If <code>pFile</code> is <code>null</code>
	 * @throws FileException
	 *             If there is a chmod error.
	 */
	public static void createFile(File pFile, String pMode) throws IOException,
			ProcessException, FileException {
		
		if (pFile.exists()) return;
		
		LOGGER.info("Creating file " + pFile.getAbsolutePath());
		// A failed create is only logged. chmod still runs, and its stderr check then throws
		// FileException.
		if (!pFile.createNewFile()) {
			LOGGER.error("Could not create file " + pFile.getAbsolutePath());
		}
		chmod (pFile, pMode);
	}
	
	/**
	 * Creates the file specified by pPath with the mode pMode if it does not
	 * exist
	 * 
	 * @param pPath
	 *            Path to the file to create
	 * @param pMode
	 *            Mode to use with <code>chmod()</code> if pPath does
	 *            not exist
	 * @throws IOException
	 *             If the file could not be created
	 * @throws ProcessException
	 *             If chmod could not be run
	 * @throws NullPointerException
	 *             If <code>pPath</code> is null
	 * @throws FileException
	 */
	public static void createFile(String pPath, String pMode) throws IOException,
	ProcessException, FileException {
		createFile(new File (pPath), pMode);
	}
	/**
	 * Helper method to delete a file and throw an exception if the file could
	 * not be deleted.
	 * @param file File to delete
	 * @throws FileException
	 */
	public static void deleteHelper(File file) throws FileException {
		// The exists() check means a file that was already gone counts as deleted and does not
		// throw.
		if (!file.delete() && file.exists()) {
			String message = "Failed to delete file.";
			if(file.isDirectory()) {
				message += "  You may not have permission.";
			} else {
				message += "  It may be in use, or you may not have permission.";
			}
			
			throw new FileException(message, file, file);
		}
	}
	
	public static String fileNameFromUnixPath(String path) {
		if(path == null) {
			return null;
		}
		
		path = stripTrailingSlashes(path);
		
		// UNC path
		if(path.startsWith("//")) {
			// if it's a root UNC path e.g. \\server\share, there is no file name and we return the path
			if(path.split("/").length < 5) {
				return path;
			}
			
		// Unix root path
		} else if(path.equals("/")) {
			return "/";
		}
		
		int lastSlashIndex = path.lastIndexOf("/");
		// A lone slash at index 2 that ends the path with a colon at index 1 is a drive root such
		// as "C:/". It has no file name, so the whole path is returned.
		if(lastSlashIndex == -1 || (lastSlashIndex == 2 && lastSlashIndex == path.length() - 1 && path.charAt(1) == ':')) {
			return path;
		}
		
		return path.substring(lastSlashIndex + 1);
	}
	
	public static String[] fileNamesFromUnixPaths(String[] paths) {
		if(paths == null) {
			return null;
		}
		
		String[] fileNames = new String[paths.length];

		for(int i = 0; i < fileNames.length; ++i) {
			fileNames[i] = FileUtils.fileNameFromUnixPath(paths[i]);
		}

		return fileNames;
	}
	
	/*
	 * Generates a copy name for original by appending " copy" before any extension (or at the end of the string) and try again if siblings contains the same generated copy name.
	 * Return the first copy name not contained by siblings.
	 * e.g. generateCopyName("me.txt", {"me copy.txt"}) --> "me copy 2.txt"
	 */
	public static String generateCopyName(String original, List<String> siblings) {
		String copyString = null;
		StringBuilder sb;
		
		// The loop has no upper bound. It ends at the first name not in siblings, and since
		// siblings is finite it always ends. The suffix goes before the last dot, so "me.txt"
		// gives "me copy.txt" and then "me copy 2.txt". A name without a dot gets the suffix at
		// its end.
		for(int i = 1; ; i++) {
			sb = new StringBuilder(original);
			int insertIndex = sb.lastIndexOf(".");
			
			if(insertIndex == -1) {
				insertIndex = sb.length();
			}
			
			if(i == 1) {
				sb.insert(insertIndex, " copy");
			} else {
				sb.insert(insertIndex, " copy " + i);
			}
		
			if(!siblings.contains(sb.toString())) {
				copyString = sb.toString();
				break;
			}
		}
	
		return copyString;
	}
	
	public static FileAttributesComparator getFileAttributesComparator() {
		// This lazy initialization is not synchronized. Concurrent first calls may each create an
		// instance, and different callers can then get different instances.
		if(sFileAttributesComparator == null) {
			sFileAttributesComparator = new DefaultFileAttributesComparator();
		}
		
		return sFileAttributesComparator;
	}
	
	public static FileComparator getFileComparator() {
		if(sFileComparator == null) {
			sFileComparator = new DefaultFileComparator();
		}
		
		return sFileComparator;
	}
	
	public static FileModifiedDateComparator getFileModifiedDateComparator() {
		if(sFileModifiedDateComparator == null) {
			sFileModifiedDateComparator = new DefaultFileModifiedDateComparator();
		}
		
		return sFileModifiedDateComparator;
	}
	
	/**
	 * Returns the parent directory of this file, if it has one, or null if it
	 * doesn't.
	 * @param p_Path
	 * @return
	 */
	public static String getParentPath(String p_Path){
		// The path is normalized first, so both separators work. A path with no slash gives a
		// one-element array, so the loop does not run and the result is null.
		String[] pArr = FileUtils.toUnixPath(p_Path).split("/");
		String result = null;
		for (int i = 0; i < pArr.length -1; i++) {
			result = (result == null) ? pArr[i] : result + pArr[i];
			// A slash is appended after the first segment so that roots keep theirs: "/a" gives
			// "/" and "C:/a" gives "C:/". A slash also goes between inner segments, but none after
			// the last one. Example: "/a/b/c" gives "/a/b".
			if (i == 0 || i < (pArr.length -2)) {
				result += '/';
			}
		}
		return result;
	}
	
	/*
	 * Returns true if parent is a parent of child.
	 */
	public static boolean isParent(File parent, File child) {
		for(File possibleParent = child.getParentFile(); possibleParent != null; possibleParent = possibleParent.getParentFile()) {
			if(parent.equals(possibleParent)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Checks whether the file path is using Windows file separators. Mixed Windows/Unix file separators will return true as well.
	 * 
	 * The path does not need to exist.
	 * <ul>
	 * <li>\ --> true
	 * <li>/ --> false
	 * <li>\tmp\code\ --> true
	 * <li>\tmp\code/ --> true
	 * <li>/tmp/code --> false
	 * <li>\\server\tmp\code\ --> true
	 * <li>C:\ --> true
	 * <li>C:\Windows --> true
	 * <li>C:/Windows --> false
	 * <li>D:/workspace --> false
	 * </ul>
	 * 
	 * @param path
	 * @return
	 */
	public static boolean isWindowsPath(String path) {
		return path.contains("\\");
	}
	
	public static Process openFile(String filePath) throws IOException, ProcessException {
		return openFile(filePath, null, null);
	}
	
	public static Process openFile(String filePath, Map<String, String> env, ProcessListener listener) throws IOException,
	ProcessException {
		
		if(filePath == null) {
			return null;
		}
		
		if (!new File(filePath).exists()){
			throw new FileNotFoundException("File does not exist: " + filePath);
		}

		String[] cmd;
		if (MiscUtils.isWindows()) {
			// Files ending in ".log" open in Notepad. Anything else is passed to the shell's
			// default handler for its type.
			if (filePath.endsWith(".log")) {
				cmd = new String[]{ "notepad.exe", filePath };
			} else {
				cmd = new String[]{"rundll32", "url.dll,FileProtocolHandler", filePath};
			}
		} else if (MiscUtils.isLinux()) {
			// look for a file manager for directories, otherwise a browser
			String browser = null;
			{
				File f = new File(filePath);
				if (f.isDirectory()){
					browser = whichLinuxApplication(LINUX_FILE_MANAGER_PROPERTY, DEFAULT_LINUX_FILE_MANAGERS);
				}
				if (null == browser){
					browser = whichLinuxApplication(LINUX_BROWSER_PROPERTY, DEFAULT_LINUX_BROWSERS);
				}
			}
			// No usable browser or file manager was found, so nothing is launched and null is
			// returned. Callers must expect null here, as they must for a null filePath.
			if (browser == null) {
				return null;
			}
			cmd = new String[]{ browser, filePath };
		} else {
			cmd = new String[]{ "open", filePath };
		}
		
		return ProcessUtils.execUnicodeProcessNonBlocking(cmd, env, listener);
	}
	
	public static String parentFromUnixPath(String path) {
		path = FileUtils.toUnixPath(path);
		if(path == null) {
			return null;
		}
		
		path = stripTrailingSlashes(path);
		
		int lastSlashIndex = path.lastIndexOf("/");
		// The same drive-root rule as in fileNameFromUnixPath: "C:/" has no parent. A path with no
		// slash at all has no parent either.
		if(lastSlashIndex == -1 || (lastSlashIndex == 2 && lastSlashIndex == path.length() - 1 && path.charAt(1) == ':')) {
			return null;
		} else if(lastSlashIndex == 0) {
			// if the path is the root path in Unix "/" then there's no parent
			return path.length() == 1 ? null : "/";
		} else {
			// UNC path
			if(path.startsWith("//")) {
				String[] parts = path.split("/");
				// "//server/share" splits into four parts, so fewer than five is a share root with
				// no parent.
				if(parts.length < 5) {
					// if it's a root UNC path e.g. \\server\share, there is no parent
					return null;
				}
			}
			
			path = path.substring(0, lastSlashIndex);
			return FileUtils.toUnixPath(path);
		}
	}

	/**
	 * Return the contents of pFile as a <code>String</code>
	 * @param pFile File to read
	 * @param pCharsetName Name of charset to use
	 * @return The contents of pFile
	 * @throws IOException
	 */
	public static String readFileContents(File pFile, String pCharsetName) throws IOException {
		LOGGER.debug("Reading contents of " + pFile.getAbsolutePath());
		
		if(!pFile.exists()) {
			LOGGER.debug("File does not exist");
			return null;
		}
		
		String contents = null;
		FileInputStream fis = new FileInputStream(pFile);
		FileLock lock = null;
		try {
			try {
				// This is a shared lock over the whole file, which needs a channel opened for
				// reading, as a FileInputStream is. A NonWritableChannelException only falls back
				// to reading without the lock.
				lock = fis.getChannel().lock(0, Long.MAX_VALUE, true);
			} catch(NonWritableChannelException e) {
				// Log the error but go ahead and read the file without a lock
				LOGGER.error("Error obtaining lock for " + pFile.getAbsolutePath() + ": " + e.getLocalizedMessage() + Constants.LINE_SEPARATOR + "Reading file without lock");
			} catch(OverlappingFileLockException e) {
                String msg = "Error obtaining lock for " + pFile.getAbsolutePath() + ": " + e.getLocalizedMessage();
				LOGGER.error(msg);
				throw new IOException(msg);
			}
			
			contents = IOUtils.toString(fis, pCharsetName == null ? Charset.defaultCharset().name() : pCharsetName);
		} finally {
			if(lock != null) {
				try {
					lock.release();
				} catch(IOException e) {
					LOGGER.error("Error releasing lock for file " + pFile.getAbsolutePath());
				}
			}
			
			try {
				fis.close();
			} catch(IOException e) {
				LOGGER.error("Error closing input stream for file " + pFile.getAbsolutePath());
			}
		}
		
		LOGGER.debug("Read contents of " + pFile.getAbsolutePath());
		if(LOGGER.isTraceEnabled()) {
			LOGGER.trace(contents);
		}
		
		return contents;
	}
	
	public static String rootOfUnixPath(String path) {
		// The result runs up to and including the first slash, so "C:/x" gives "C:/" and "/x"
		// gives "/". With no slash, indexOf returns -1 and the result is "".
		return path.substring(0, path.indexOf("/") + 1);
	}
	
	public static String stripTrailingSlashes(String path) {
		if(path == null) {
			return null;
		}
		
		int end = path.length() - 1;
		// Stops at index 0, so "/" and "\" keep their single slash. Stripping never produces an
		// empty string from a root.
		while(end > 0 && (path.charAt(end) == '/' || path.charAt(end) == '\\')) {
			// If the char before is a colon it's a Windows file root
			// i.e. C:\ and we need to keep the \
			if(path.charAt(end - 1) == ':') {
				break;
			}
			
			--end;
		}
		
		return path.substring(0, end + 1);
	}

	public static String toDisplayPath(String path) {
		return toDisplayPath(path, isWindowsPath(path) ? MiscUtils.Os.WINDOWS : MiscUtils.Os.LINUX);
	}
	
	public static String toDisplayPath(String path, MiscUtils.Os os) {
		String displayPath;
		if(os == MiscUtils.Os.WINDOWS) {
			displayPath = toWindowsPath(path);
			
			// An empty path is displayed as the backslash
			if(displayPath.length() == 0) {
				displayPath = "\\";
				
			// If a root returns C: we append the trailing backslash so we can display the path
			} else if(displayPath.length() == 2 && displayPath.charAt(1) == ':') {
				displayPath += "\\";
			}
		} else {
			displayPath = toUnixPath(path);
			
			if(displayPath.length() == 0) {
				displayPath = "/";
			}
		}
		
		return displayPath;
	}
	
	public static String toFileNameDisplayString(String[] paths, int filesToShow, MiscUtils.Os os) {
		return toFilePathDisplayString(fileNamesFromUnixPaths(paths), filesToShow, os);
	}
	
	public static String toFilePathDisplayString(String[] paths, int filesToShow, MiscUtils.Os os) {
		if(paths == null || paths.length == 0) {
			return "";
		}
	
		String s = "";
		
		if(paths.length == 1) {
			return toDisplayPath(paths[0], os);
		}
		
		if(filesToShow == 0) {
			return paths.length + " items";
		}
	
		s += paths.length + " items: ";
		
		for(int i = 0; i < filesToShow && i < paths.length; ++i) {
			if(i == 0) {
				s += toDisplayPath(paths[0], os);
			} else {
				s += ", " + toDisplayPath(paths[i], os);
			}
		}
		
		if(filesToShow < paths.length) {
			s += ", ...";
		}
	
		return s;
	}
	
	/**
	 * Removes trailing slashes, replaces backslashes with forward slashes and
	 * collapses repeated slashes.
	 * In the UNC "//host/path" of a path, leading two slashes are kept.
	 * <ul>
	 * <li>/ --> /
	 * <li>set/ --> set
	 * <li>/tmp/// --> /tmp
	 * <li>\ --> /
	 * <li>//server/share/ --> //server/share
	 * <li>C:/ --> C:/
	 * <li>/path/to/the://folder --> /path/to/the:/folder
	 * <li>weird/name\... --> weird/name/...
	 * <li>C:\ --> C:/
	 * <li>\\server\path --> //server/path
	 * </ul>
	 * @param path
	 * @return
	 */
	public static String toUnixPath(String path) {
		if(path == null) {
			return null;
		}
		
		String result = stripTrailingSlashes(path).replace('\\', '/');
		if(result.startsWith("//")) {
			// Collapsing turns the leading "//" into "/", so one slash is put back. Example:
			// "\\server\path" becomes "//server/path".
			result = "/" + result.replaceAll("/+", "/");
		} else {
			result = result.replaceAll("/+", "/");
		}
		
		// Stripping trailing slashes can leave a bare drive such as "C:", so the slash is added
		// back to keep it a root.
		if(result.length() == 2 && result.charAt(1) == ':') {
			result += '/';
		}
		
		return result;
	}
	
	public static String toWindowsPath(String path) {
		if(path == null) {
			return null;
		}
		
		path = stripTrailingSlashes(path).replace('/', '\\');
		
		// UNC path name e.g. \\host\path
		if(path.startsWith("\\\\")) {
			// keep the two leading backslashes
			return "\\" + path.replaceAll("\\\\+", "\\\\");
		} else {
			return path.replaceAll("\\\\+", "\\\\");
		}
	}
	
	public static String unixPathFromParts(String... parts) {
		if(parts.length == 0) {
			return "";
		}
		
		String path = parts[0];
		// A leading "/" is kept as is, and other first parts get a separator. Later parts lose
		// their leading slashes. toUnixPath then strips the trailing slash and collapses repeats.
		if(!path.equals("/")) {
			path += "/";
		}
		
		for(int i = 1; i < parts.length; i++) {
			String part = parts[i];
			if(part == null || part.equals("/")) {
				continue;
			}
			
			int start = 0;
			for(; start < part.length() && part.charAt(start) == '/'; ++start);
			
			path += part.substring(start) + "/";
		}
		
		return FileUtils.toUnixPath(path);
	}
	
	public static String[] unixPathsFromFiles(File[] files) {
		if(files == null) {
			return null;
		}
		
		String[] paths = new String[files.length];

		for(int i = 0; i < files.length; ++i) {
			paths[i] = FileUtils.toUnixPath(files[i].getPath());
		}

		return paths;
	}
	
	/**
	 * Write <code>pContents</code> to a file.  If pFile does not exist, a new File will
	 * be created.
	 * @param pFile The file to write to
	 * @param pContents A String representing the contents of the file
	 * @param pCharsetName Name of Charset to use
	 * @throws IOException If <code>pFile</code> could not be created or written to
	 */
	public static void writeToFile(File pFile, String pContents, String pCharsetName) throws IOException {
		LOGGER.debug("Writing to " + pFile.getAbsolutePath());
		if(LOGGER.isTraceEnabled()) {
			LOGGER.trace(pContents);
		}
		
		if(!pFile.exists()) {
			LOGGER.info("Creating file " + pFile.getAbsolutePath());
			pFile.createNewFile();
		}
		
		if(pContents == null) {
			pContents = "";
		}
		
		// This stream truncates the file before the exclusive lock is taken. The lock guards only
		// the write itself.
		FileOutputStream fos = new FileOutputStream(pFile);
		FileLock lock = null;
		try {
			try {
				lock = fos.getChannel().lock();
			} catch(OverlappingFileLockException e) {
                String msg = "Error obtaining lock for " + pFile.getAbsolutePath() + ": " + e.getLocalizedMessage();
				LOGGER.error(msg);
				throw new IOException(msg);
			}

			IOUtils.write(pContents, fos, pCharsetName == null ? Charset.defaultCharset().name() : pCharsetName);
		} finally {
			if (null != lock) {
				try {
					lock.release();
				} catch(IOException e) {
					LOGGER.error("Error releasing lock for file " + pFile.getAbsolutePath());
				}
			}
			
			try {
				fos.close();
			} catch(IOException e) {
				LOGGER.error("Error closing output stream for file " + pFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Returns the first of the given applications found with "which", trying
	 * first the one named by p_PropName in the user's file association file.
	 */
	private static String whichLinuxApplication(String p_PropName, String[] p_Names) throws IOException {
		final int len = null == p_Names ? 0 : p_Names.length;

		if ((0 == len) && (null == p_PropName)) {
			return null;
		}

		// check for a user valid name. If none found, check p_Names for existence.
		if ((null != p_PropName) && (null != System.getProperty("solrafen.user.dir"))) {
			File fprops = new File(System.getProperty("solrafen.user.dir"), FILE_ASSOC_NAME);
			if (fprops.exists()) {
				Properties props = new Properties();
				FileInputStream fis = new FileInputStream(fprops);
				try {
					props.load(fis);
				} finally {
					fis.close();
				}

				String value = props.getProperty(p_PropName);
				if (null != value) {
					ArrayList<String> list = new ArrayList<String>(len+1);
					list.add(value);
					if (null != p_Names) {
						list.addAll(Arrays.asList(p_Names));
					}
					p_Names = list.toArray(new String[list.size()]);
				}
			}
		}

		String result = null;

		try {
			// The first name for which "which" exits 0 wins. If the wait is interrupted, the
			// search stops and returns whatever has been found so far, possibly null.
			for (int count = 0; (count < p_Names.length) && (null == result); count ++) {
				final Process proc = Runtime.getRuntime().exec(new String[] { "which", p_Names[count] } );
				if (0 == proc.waitFor()) {
					result = p_Names[count];
				}
				proc.getOutputStream().close();
				proc.getInputStream().close();
				proc.getErrorStream().close();
			}
		} catch (InterruptedException ex) {
			// Ignore
		}

		return result;
	}

	public static final String[] DEFAULT_LINUX_BROWSERS = new String[] {
		"firefox",
		"opera",
		"konqueror",
		"epiphany",
		"mozilla",
		"netscape",
	};

	public static final String[] DEFAULT_LINUX_FILE_MANAGERS = new String[] {
		"dolphin",
		"nautilus",
	};

	public static final String LINUX_FILE_MANAGER_PROPERTY = "file.manager.linux";
	public static final String LINUX_BROWSER_PROPERTY = "browser.linux";

	public static final String FILE_ASSOC_NAME = "file-assoc.properties";
	
	public static class FileException extends Exception {
		private static final long serialVersionUID = -4666768818068052049L;
		public File dest = null;
		public File source = null;
		
		public FileException(String message, File source) {
			super(message);
			this.source = source;
		}
		
		public FileException(String message, File source, File dest) {
			super(message);
			this.source = source;
			this.dest = dest;
		}
		
		public FileException(String message, Throwable cause, File source, File dest) {
			super(message, cause);
			this.source = source;
			this.dest = dest;
		}
	}
}
