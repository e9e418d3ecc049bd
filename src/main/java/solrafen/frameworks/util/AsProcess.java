package solrafen.frameworks.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process subclass whose launching, waiting and killing go through native methods; the native side
 * fills in the handle, identifier and exit value fields through the setters.
 */
public class AsProcess extends Process {

    static {

        // Load the native library and initialize its logging.
        System.loadLibrary("asprocess");

        // Native logging is initialized here, once per class load, before any process can be
        // forked.
        initLog();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(AsProcess.class);

    static native AsProcess createProcess(String command);

    static native AsProcess createProcessWithEnv(String command, String name[], String value[]);

    static native void exitCode(AsProcess ap);

    public static AsProcess fork(String cmd[], String envNames[], String envValues[]) throws ProcessException {
        String cmdString = ProcessUtils.commandStringFromArray(cmd);
        LOGGER.debug("Forking command: " + cmdString);
        AsProcess p;
        // A null or empty name array selects the no-environment call; envValues is then ignored
        // even if non-null.
        if (envNames == null || envNames.length == 0) {
            p = createProcess(cmdString);
        } else {
            p = createProcessWithEnv(cmdString, envNames, envValues);
        }
        // A null result from the native call means the fork failed, so it is reported as an
        // exception.
        if (p == null) {
            throw new ProcessForkException();
        }
        LOGGER.debug("Forked process id : [" + p.getProcessId() + "]"
            + " thread id : [" + p.getThreadId() + "]"
            + " process handle : [" + p.getProcessHandle() + "]"
            + " thread handle : [" + p.getThreadHandle() + "]");
        return p;
    }

    public static AsProcess fork(String cmd[], Map<String,String> environment)
        throws ProcessException {

        // Names and values are copied into parallel arrays; index i of each belongs to the same
        // entry.
        if (environment != null && environment.size() != 0) {
            String keyArray[] = new String[environment.size()];
            String valueArray[] = new String[environment.size()];
            int i = 0;

            for (String key : environment.keySet()) {
                keyArray[i] = key;
                valueArray[i] = environment.get(key);

                i++;
            }
            return fork(cmd, keyArray, valueArray);
        } else {
            // Casts pick the array overload; a null or empty map forks without an environment.
            return fork(cmd, (String[])null, (String[])null);
        }
    }

    static native void initLog();

    static native void killProcess(AsProcess ap);

    static native void termLog();

    static native void waitForProcess(AsProcess process);

    /** DWORD exit value. */
    private int exitValue = 0;

    /** HANDLE of the process. */
    private long processHandle = 0;

    /** DWORD process identifier. */
    private long processId = 0;

    /** HANDLE of the thread. */
    private long threadHandle = 0;

    /** DWORD thread identifier. */
    private long threadId = 0;

    /**
     * Kills the process. The actual work is in the native method
     * {@link #killProcess(AsProcess)}.
     */
    public void destroy() {

        LOGGER.debug("Killing process id : [" + getProcessId() + "]"
                     + " thread id : [" + getThreadId() + "]"
                     + " process handle : [" + getProcessHandle() + "]"
                     + " thread handle : [" + getThreadHandle() + "]");

        // exitValue() queries the native library again, so the logged code reflects the state
        // after the kill.
        killProcess(this);

        LOGGER.debug("Exit code : [" + this.exitValue() + "]");

    }

    /** Queries the exit code from the native library and returns it. */
    public int exitValue() {
        // Refreshes exitValue through the native call before reading it; without it the field
        // keeps its last stored value, 0 initially.
        exitCode(this);
        return exitValue;
    }

    /** Not supported. */
    public InputStream getErrorStream() {
        // Streams are never connected; callers must not read from or write to the child through
        // these.
        return null;
    }

    /** Not supported. */
    public InputStream getInputStream() {
        return null;
    }

    /** Not supported. */
    public OutputStream getOutputStream() {
        return null;
    }

    /** Gets the process handle. */
    public long getProcessHandle() {
        return processHandle;
    }

    /** Gets the process identifier. */
    public long getProcessId() {
        return processId;
    }

    /** Gets the thread handle. */
    public long getThreadHandle() {
        return threadHandle;
    }

    /** Gets the thread identifier. */
    public long getThreadId() {
        return threadId;
    }

    /**
     * Sets the process exit code.
     * @param exitcode process exit code.
     */
    public void setExitValue(int exitcode) {
        exitValue = exitcode;
    }

    /**
     * Sets the process handle number.
     * @param handle process handle number returned from the system.
     */
    public void setProcessHandle(long handle) {
        processHandle = handle;
    }

    /**
     * Sets the process id number.
     * @param pid process id number returned from the system.
     */
    public void setProcessId(long pid) {
        processId = pid;
    }

    /**
     * Sets the thread handle number.
     * @param handle thread handle number returned from the system.
     */
    public void setThreadHandle(long handle) {
        threadHandle = handle;
    }

    /**
     * Sets the thread id number.
     * @param tid thread id number returned from the system.
     */
    public void setThreadId(long tid) {
        threadId = tid;
    }

    /**
     * Waits for the process to finish. The actual work is in the native method
     * {@link #waitForProcess(AsProcess)}.
     */
    public int waitFor() {

        LOGGER.debug("Wait for process id : [" + getProcessId() + "]"
                           + " thread id : [" + getThreadId() + "]"
                           + " process handle : [" + getProcessHandle() + "]"
                           + " thread handle : [" + getThreadHandle() + "]");

        waitForProcess(this);

        LOGGER.debug("Exit code : [" + this.exitValue() + "]");
        // The field is refreshed by the exitValue() call in the log line above.
        return this.exitValue;
    }
}
