package solrafen.frameworks.util;

/** Receives the results of a process started with {@link ProcessUtils#execProcessNonBlocking}. */
public interface ProcessListener {

    /** Called once the process has ended.
     * @param exitCode The exit code of the process.
     * @param stdout What the process wrote to its standard output.
     * @param stderr What the process wrote to its standard error.
     */
    void processFinished(int exitCode, String stdout, String stderr);
}
