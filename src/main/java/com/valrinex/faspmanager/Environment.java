package com.valrinex.faspmanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FASP and JVM environment
 */
public final class Environment
{
	/**
	 * Global settings shared by every manager in this JVM; none of these statics is synchronized.
	 */
	private static String _fasp2ExePathGiven = null;
	private static String _fasp2ExePathGuessed = null;
	private static final Logger LOGGER = LoggerFactory.getLogger(Environment.class);
	private static String _portFilePath = "";
	private static boolean _unicode = false;
	private static int _mgmtPort = 0;

	/**
	 * Specify management port (use 0 for accepting from any port(system choice))
	 *
	 * @param mgmtPort
	 *            Port number where ascp is going to send management API messages.
	 */
	public static void setManagementPort(final int mgmtPort)
	{
		_mgmtPort = mgmtPort;
	}

	/**
	 * @return The management port
	 */
	public static int getManagementPort()
	{
		return _mgmtPort;
	}

	/**
	 * Get fasp2 (ascp) path
	 *
	 * @return Path of fasp2 (ascp)
	 */
	public static String getFasp2AscpPath()
	{
		// An explicitly set path always wins over discovery, and a found path is cached so the
		// file system is searched only once.
		if (_fasp2ExePathGiven != null && _fasp2ExePathGiven.length() > 0) {
			return _fasp2ExePathGiven;
		}
		if (_fasp2ExePathGuessed != null && _fasp2ExePathGuessed.length() > 0) {
			return _fasp2ExePathGuessed;
		}
		_fasp2ExePathGuessed = findAscp();
		if (_fasp2ExePathGuessed != null && _fasp2ExePathGuessed.length() > 0) {
			return _fasp2ExePathGuessed;
		}
		// Null when nothing was found, so callers must check for null as well as for an empty
		// string.
		return null;
	}

	// Looks for ascp on the PATH first, then around the working directory
	private static String findAscp()
	{
		String exe = "ascp";
		// Windows needs the .exe suffix for exists() to match the binary.
		if (System.getProperty("os.name") != null
				&& System.getProperty("os.name").toLowerCase().contains("win")) {
			exe += ".exe";
		}

		final String sysPath = searchSysPath(exe);
		if (sysPath != null && sysPath.length() > 0) {
			_fasp2ExePathGuessed = sysPath;
			return _fasp2ExePathGuessed;
		}

		final String discoveredPath = searchAround(System.getProperty("user.dir"), exe);

		if (discoveredPath != null && discoveredPath.length() > 0) {
			_fasp2ExePathGuessed = discoveredPath;
			return _fasp2ExePathGuessed;
		}

		// Empty rather than null, so getFasp2AscpPath keeps retrying the search on later calls.
		return "";
	}

	private static String searchAround(final String workingDir, final String exe)
	{
		// Search the working directory, its children, its parent and the parent's children
		final List<String> searchPaths = new ArrayList<String>();
		searchPaths.add(workingDir);

		final FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(final File pathname)
			{
				return pathname.isDirectory();
			}
		};

		// Add children of workingDir
		final File pathFile = new File(workingDir);
		// listFiles returns null if the directory cannot be read: then no children are searched.
		final File[] children = pathFile.listFiles(filter);
		for (final File child : children == null ? new File[0] : children) {
			searchPaths.add(child.getAbsolutePath());
		}

		// Add parent of workingDir
		searchPaths.add(pathFile.getParent());

		// Add children of parent
		final File parentDir = pathFile.getParentFile();
		// At a root there is no parent directory, and so no children of it to search.
		final File[] siblingChildren = parentDir == null ? null : parentDir.listFiles(filter);
		for (final File child : siblingChildren == null ? new File[0] : siblingChildren) {
			searchPaths.add(child.getAbsolutePath());
		}

		// Iterate over search path and look for ascp
		for (final String path : searchPaths) {
			final String exePath = path + File.separator + exe;
			final File exeFile = new File(exePath);
			if (exeFile.exists()) {
				try {
					return exeFile.getCanonicalPath();
				} catch (final IOException e) {
					LOGGER.info("Unable to use ascp found at: " + exeFile.getAbsolutePath());
				}
			}
		}

		return null;
	}

	private static String searchSysPath(final String fileName)
	{
		// Throws if PATH is not set, because getenv then returns null.
		for (final String path : System.getenv("PATH").split(File.pathSeparator)) {
			final File file = new File(path + File.separator + fileName);
			if (file.exists()) {
				try {
					return file.getCanonicalPath();
				} catch (final IOException e) {
					LOGGER.info("Ignoring ascp found at: " + file.getPath());
				}
			}
		}
		return null;
	}

	/**
	 * Get file path to which the port will be written to
	 *
	 * @return The path to the file where the port information will be written to
	 */
	public static String getPortFilePath()
	{
		// Computed once and then cached; if the canonical path cannot be resolved, the cache holds
		// null and the next call fails here.
		if (_portFilePath.length() > 0) {
			return _portFilePath;
		}
		// get file from thread entry point
		StackTraceElement topOfStack = null;
		// Looks for a thread whose bottom frame is a main method, so the file name follows the
		// application's entry class.
		for (final Map.Entry<Thread, StackTraceElement[]> stackTrace : Thread.getAllStackTraces().entrySet()) {
			final StackTraceElement[] stTr = stackTrace.getValue();
			if (stTr.length > 0 && "main".equals(stTr[stTr.length - 1].getMethodName())) {
				topOfStack = stTr[stTr.length - 1];
				break;
			}
		}
		if (topOfStack == null) {
			final StackTraceElement[] currentStack = Thread.currentThread().getStackTrace();
			// Falls back to the outermost frame of the calling thread when no main thread is
			// found.
			topOfStack = currentStack[currentStack.length - 1];
		}

		final String portFileClassName = topOfStack.getClassName();
		// Example: class app.Main, user bob, time 1000 gives "app.Main.bob.1000.optport"; the
		// timestamp makes each run's file distinct.
		final String portFileName = portFileClassName + '.' + System.getProperty("user.name") + '.'
				+ new Date().getTime() + ".optport";

		// Usually it will resolve found ascp as inst_dir/bin/ascp and
		// should be put finally in inst_dir/var/run/solrafen
		final String portFilePath = getFasp2AscpPath() + File.separator + ".." + File.separator + ".."
				+ File.separator + "var" + File.separator + "run" + File.separator + "solrafen"
				+ File.separator + portFileName;

		String canonicalPath = null;
		try {
			canonicalPath = new File(portFilePath).getCanonicalPath();
		} catch (final IOException e) {
			canonicalPath = null;
		}
		_portFilePath = canonicalPath;
		return _portFilePath;
	}

	/**
	 * Is character encoding support on
	 *
	 * @return true if unicode is supported, false otherwise
	 */
	public static boolean isUnicodeSupportOn()
	{
		return _unicode;
	}

	/**
	 * Log the settings
	 */
	static void logSettings()
	{
		String s = "Environment:\n";
		if (getFasp2AscpPath() != null && getFasp2AscpPath().length() > 0) {
			s += "scp path (fasp 2): " + getFasp2AscpPath() + "\n";
		}
		s += "unicode: " + (isUnicodeSupportOn() ? "on" : "off");
		LOGGER.debug(s);
	}

	/**
	 * Set ascp path
	 *
	 * @param faspScpPath
	 *            path to ascp
	 */
	public static void setFasp2ScpPath(final String faspScpPath)
	{
		_fasp2ExePathGiven = faspScpPath;
	}

	/**
	 * Set unicode support on
	 *
	 * @param unicodeSupportOn
	 */
	public static void setUnicodeSupportOn(final boolean unicodeSupportOn)
	{
		_unicode = unicodeSupportOn;
	}

	/**
	 * Get fasp version
	 *
	 * @return The FASP version
	 * @throws InitializationException
	 */
	public static String getFaspVersion() throws InitializationException
	{
		final String exePath = getFasp2AscpPath();
		// getFasp2AscpPath returns null when no ascp is found.
		if (exePath == null || exePath.length() == 0) {
			throw new InitializationException("ascp.exe not found");
		}
		final String[] cmd = new String[] {exePath, "-A"};
		Process ascpProc = null;
		try {
			ascpProc = new ProcessBuilder(cmd).start();
		} catch (final IOException e2) {
			return "Unknown";
		}

		final InputStreamReader inStream = new InputStreamReader(ascpProc.getInputStream());

		final BufferedReader in = new BufferedReader(inStream);

		String line;
		String version = "";
		final String VERSION_EQ = "ascp version ";
		try {
			while ((line = in.readLine()) != null) {
				// The match is case-insensitive, but indexOf searches the original line, so a
				// differently cased marker gives a wrong substring start.
				if (line.toLowerCase().contains(VERSION_EQ)) {
					version += line.substring(line.indexOf(VERSION_EQ) + VERSION_EQ.length());
					break;
				}
			}
		} catch (final IOException e) {
			throw new InitializationException("Failed parsing ascp output", e);
		}

		try {
			in.close();
		} catch (final IOException e) {
			// Ignore
		}

		// Empty when no version line appears in the output.
		return version;
	}

	/**
	 * Not instantiable.
	 */
	private Environment()
	{
	}
}
