package solrafen.frameworks.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessUtils.class); 
	public static final int MAX_OUTPUT_TO_READ = 10000;
	public static final int MAX_WIN_CMD_LEN = 32767;
	public static final int MAX_UNIX_CMD_LEN = 131071;
	private static final String MSG_TIMEOUT = "Timed out waiting for process to end";

	/**
	 * Joins arguments into one command line, quoting an argument only if it has a space and every
	 * double quote in it is backslash-escaped. The length limit is checked after each argument is
	 * appended, so an oversized line fails as soon as it passes the limit for the current
	 * platform.
	 */
	public static String commandStringFromArray(String[] p_Args) throws ProcessCommandLengthException {
		String fullCmd = "";
		for (int i = 0; i < p_Args.length; ++i) {
			boolean useQuotes = true;
			if (p_Args[i].contains(" ")) {
				// If it contains a space, we'll put quotes around it unless all quotes are preceded by slashes
				int quotePos = -1;
				// Scans every double quote; one at index 0 or not preceded by a backslash means
				// the argument is taken as already quoted, so no outer quotes are added.
				while ((quotePos = p_Args[i].indexOf("\"", quotePos + 1)) >= 0) {
					if ((quotePos == 0) || (p_Args[i].charAt(quotePos - 1) != '\\')) {
						// do no use quotes.
						useQuotes = false;
						break;
					}
				}
			}
			else {
				// do not use quotes
				useQuotes = false;
			}
			if (useQuotes) {
				fullCmd += "\"" + p_Args[i] + "\"";
			}
			else {
				fullCmd += p_Args[i];
			}
			// if we have more than one left, add a space
			if (p_Args.length - i > 1) {
				fullCmd += " ";
			}
			
			// check the command string length.
			if(MiscUtils.isWindows()&& fullCmd.length() > MAX_WIN_CMD_LEN ) {
				throw new ProcessCommandLengthException(MAX_WIN_CMD_LEN);
			}
			else if(!MiscUtils.isWindows() && fullCmd.length() > MAX_UNIX_CMD_LEN) {
				throw new ProcessCommandLengthException(MAX_UNIX_CMD_LEN);
			}
		}

		return fullCmd;
	}

	// Used by other util methods
	/**
	 * Launch a process asynchronously. Caller must remember to close the process streams.<br/>
	 * Must call getErrorStream(), getInputStream(), and getOutputStream() on the result value, and
	 * then close() on these streams. Failure to do so can lead to native resource leaks. 
	 */
	public static Process execProcess(String[] cmdArray, Map<String, String> env)
			throws ProcessException {
		// The environment passed in is merged over the inherited one, so entries only add or
		// override and never remove variables.
		ProcessBuilder pb = new ProcessBuilder(cmdArray);
		if (env != null) {
			pb.environment().putAll(env);
		}
		LOGGER.debug("Executing: [" + PrintUtils.stringFromArray(cmdArray, "][") + "]");
		try {
			return pb.start();
		} catch (IOException e) {
			throw new ProcessForkException(e);
		}
	}

	public static String[] execProcessAndWait(String[] cmdArray, Map<String, String> env) throws ProcessException {
		try {
			// A timeout of -1 means wait forever, so the TimeoutException branch is not expected;
			// the fallback result mirrors the {stdout, stderr, exitCode} layout with exit code -1.
			return execProcessAndWait(cmdArray, env, -1);
		} catch (TimeoutException e) {
			assert(false);
			return new String[] {"", "", "-1"};
		}
	}

	/**
	 * Run a process to completion synchronously. Requires a maximum timeout for process
	 * completion.
	 * 
	 * @param timeout Timeout in milliseconds
	 * @throws TimeoutException If the process times out.
	 */
	public static String[] execProcessAndWait(String[] cmdArray, Map<String, String> env, long timeout)
			throws TimeoutException, ProcessException {
		// On timeout the process is destroyed before rethrowing, so no child is left running by
		// this call.
		Process process = execProcess(cmdArray, env);
		String[] returnValue;
		try {
			returnValue = waitForProcess(process, timeout);
		} catch (TimeoutException e) {
			process.destroy();
			throw e;
		} finally {
			try {
				process.getOutputStream().close();
				process.getInputStream().close();
				process.getErrorStream().close();
			} catch (IOException ioe) {
				LOGGER.warn("Error trying to close pipes to sub process: " + ioe.getLocalizedMessage());
			}
		}
		return returnValue;
	}

	/**
	 * Returns at once; a background thread drains output, reports the exit code and both outputs
	 * to the listener, then closes the three process streams.
	 */
	public static Process execProcessNonBlocking(final String[] cmdArray, final Map<String, String> env,
			final ProcessListener listener) throws ProcessException {
		final Process process = execProcess(cmdArray, env);
		// Start a new thread to wait for completion.
		Thread runProcess = new Thread("solrafen.frameworks.util execProcessNonBlocking") {
			@Override
			public void run() {
				String[] results;
				try {
					// Waits with no timeout, so this thread lives as long as the child process.
					results = waitForProcess(process, -1);
				} catch (TimeoutException e) {
					assert(false);
					return;
				}
				if (listener != null) {
					// results[2] holds the exit code as text; -1 is passed if it cannot be parsed.
					listener.processFinished(ConversionUtils.intFromString(results[2], -1, true),
							results[0], results[1]);
				}
				// close the streams
				try {
					process.getErrorStream().close();
					process.getInputStream().close();
					process.getOutputStream().close();
				} catch (IOException ioe) {
					LOGGER.warn("Error trying to close pipes to ascp sub process");
				}
			}
		};
		runProcess.start();
		return process;
	}

	/**
	 * Launch a unicode process asynchronously. Caller must remember to close the process streams.<br/>
	 * Must call getErrorStream(), getInputStream(), and getOutputStream() on the result value, and
	 * then close() on these streams. Failure to do so can lead to native resource leaks. 
	 */
	public static Process execUnicodeProcess(String[] cmdArray, Map<String, String> env)
			throws ProcessException {
		// Outside Windows this is the same as execProcess; on Windows the process is started
		// through AsProcess.fork instead of ProcessBuilder.
		if (!MiscUtils.isWindows()) {
			return execProcess(cmdArray, env);
		}
		LOGGER.debug("Executing: [" + PrintUtils.stringFromArray(cmdArray, "][") + "]");
		return AsProcess.fork(cmdArray, env);
	}

	public static int execUnicodeProcessAndWait(String[] cmdArray, Map<String, String> env) throws ProcessException {
		try {
			return execUnicodeProcessAndWait(cmdArray, env, -1);
		} catch (TimeoutException e) {
			assert(false);
			return -1;
		}
	}

	/**
	 * Run a process to completion synchronously. Requires a maximum timeout for process
	 * completion.
	 * 
	 * @param timeout Timeout in milliseconds
	 * @throws TimeoutException If the process times out.
	 */
	public static int execUnicodeProcessAndWait(String[] cmdArray, Map<String, String> env, long timeout)
			throws TimeoutException, ProcessException {
		// Outside Windows the exit code is parsed from the third element of the string result,
		// with -1 as fallback.
		if (!MiscUtils.isWindows()) {
			String[] retval = execProcessAndWait(cmdArray, env, timeout);
			return ConversionUtils.intFromString(retval[2], -1, true);
		}
		Process process = execUnicodeProcess(cmdArray, env);
		int returnValue = -1;
		try {
			returnValue = waitForUnicodeProcess(process, timeout);
		} catch (TimeoutException e) {
			process.destroy();
			throw e;
		}
		return returnValue;
	}
	
	/**
	 * On Windows the listener always receives empty stdout and stderr, since only the exit code is
	 * collected.
	 */
	public static Process execUnicodeProcessNonBlocking(final String[] cmdArray, final Map<String, String> env,
			final ProcessListener listener) throws ProcessException {
		if (!MiscUtils.isWindows()) {
			return execProcessNonBlocking(cmdArray, env, listener);
		}
		final Process process = execUnicodeProcess(cmdArray, env);
		// Start a new thread to wait for completion.
		Thread runProcess = new Thread("solrafen.frameworks.util execUnicodeProcessNonBlocking") {
			@Override
			public void run() {
				int returnValue = -1;
				try {
					returnValue = waitForUnicodeProcess(process, -1);
				} catch (TimeoutException e) {
					assert(false);
				}
				if (listener != null) {
					listener.processFinished(returnValue, "", "");
				}
			}
		};
		runProcess.start();
		return process;
	}

	/**
	 * Wait for a process to complete, optionally with a timeout. Periodically reads from std err
	 * and std out while it waits.
	 * 
	 * @param timeout Timeout in milliseconds. 0 or less is considered to mean no timeout.
	 * @return A String array consisting of stdout, stderr, exitCode from the process
	 * @throws TimeoutException
	 */
	public static String[] waitForProcess(Process process, long timeout) throws TimeoutException {
		String[] returnArray;
		String stdoutString = "";
		String stderrString = "";
		int exitCode = -1;
		final long startTime = System.currentTimeMillis();
		InputStream stdout = process.getInputStream();
		InputStream stderr = process.getErrorStream();
		boolean ended = false;

		while (true) {
			// Check if we have timed out.
			if (!ended && timeout > 0 && System.currentTimeMillis() - startTime > timeout) {
				throw new TimeoutException(MSG_TIMEOUT);
			}
			try {
				// Read what stdout and stderr hold now, without waiting for either to end, so that
				// neither pipe fills up and blocks the process.
				while (stdout.available() > 0) {
					stdoutString = appendAvailable(stdout, stdoutString);
				}
				while (stderr.available() > 0) {
					stderrString = appendAvailable(stderr, stderrString);
				}
			} catch (IOException e) {
				LOGGER.error(e.getLocalizedMessage(), e);
				// An IOException while reading ends the wait early, and the exit code stays -1
				// even if the process is still running.
				break;
			}
			if (ended) {
				break;
			}
			// Get the exitCode.
			try {
				// exitValue throws IllegalThreadStateException while the process is still running;
				// that is how the loop knows to keep polling.
				exitCode = process.exitValue();
			} catch (IllegalThreadStateException e) {
				// Need to continue reading.
				try {
					// Sleep for 100 milliseconds so we don't consume too much CPU.
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					// An interrupt ends the wait, with exit code -1, and stays set for the caller.
					LOGGER.warn(ie.getLocalizedMessage(), ie);
					Thread.currentThread().interrupt();
					break;
				}
				continue;
			}
			// If we didn't get IllegalThreadStateException, then we terminated: one more pass
			// reads what the process wrote last.
			ended = true;
		}
		// Set up a return array.
		returnArray = new String[] { stdoutString, stderrString, "" + exitCode };
		LOGGER.debug("Process terminated with exit code " + returnArray[2] + "\n  output: "
				+ returnArray[0] + "\n  error: " + returnArray[1]);
		return returnArray;
	}
	
	/**
	 * Reads the bytes that the stream holds now, one character per byte, and appends them to read
	 * while it is shorter than MAX_OUTPUT_TO_READ; past that, the bytes are read and dropped.
	 */
	private static String appendAvailable(InputStream in, String read) throws IOException {
		final byte[] bytes = new byte[in.available()];
		final int count = in.read(bytes);
		if (count <= 0 || read.length() >= MAX_OUTPUT_TO_READ) {
			return read;
		}
		return read + new String(bytes, 0, count, StandardCharsets.ISO_8859_1);
	}

	/**
	 * On Windows the process must be an AsProcess, or the cast below throws ClassCastException. A
	 * helper thread blocks in waitFor while this thread polls its done flag every 100 ms, so a
	 * timeout can be enforced.
	 */
	public static int waitForUnicodeProcess(Process process, long timeout) throws TimeoutException {
		if (!MiscUtils.isWindows()) {
			String[] process_results = waitForProcess(process, timeout);
			return ConversionUtils.intFromString(process_results[2], -1);
		}
		class WaitThread extends Thread {
			int exitCode = -1;
			AtomicBoolean isDone = new AtomicBoolean(false);
			private AsProcess process;

			public WaitThread(AsProcess process) {
				super("solrafen.frameworks.util waitForUnicodeProcess.WaitThread");
				this.process = process;
			}

			@Override
			public void run() {
				super.run();
				exitCode = this.process.waitFor();
				this.isDone.set(true);
			}
		}
		WaitThread waiter = new WaitThread((AsProcess)process);
		waiter.start();
		final long startTime = System.currentTimeMillis();
		// On timeout the helper thread is left blocked in waitFor; the caller decides whether to
		// destroy the process.
		while (!waiter.isDone.get()) {
			// Check if we have timed out.
			if (timeout > 0 && System.currentTimeMillis() - startTime > timeout) {
				throw new TimeoutException(MSG_TIMEOUT);
			}
			// wait a bit before checking again
			try {
				Thread.sleep(100L); 
			} catch (InterruptedException ie) {
				LOGGER.warn(ie.getLocalizedMessage());
			}
		}
		LOGGER.debug("Process terminated with exit code " + waiter.exitCode);
		return waiter.exitCode;
	}
}
