package com.valrinex.faspmanager;

import java.util.Date;

/** A container object holding a snapshot of a session from which statistical information can be derived. */
public class SessionStats {

    /**
     * Fields are package-private with no setters, so only this package fills a snapshot. Any field
     * it leaves unset stays 0, false or null.
     */
    String id;

    SessionState state;

    String sourcePaths[];
    String destPath;

    int udpPort;

    int targetRateKbps;
    int minRateKbps;
    Encryption encryption;
    Policy policy;

    long totalWrittenBytes;
    long filesComplete;
    long filesFailed;

    int errorCode;
    String errorDescription;

    // Data fields derived from the management messages.
    int bandwidthCapKbps;
    String cookie;
    String host;
    Date startTime;
    long totalLostBytes;
    long totalTransferredBytes;
    String token;
    String user;
    int measuredLinkRateKbps;

    long preCalcTotalBytes;
    int preCalcTotalFiles;
    /**
     * Direction is kept as a string here, while Session holds a boolean upload flag.
     */
    String direction;
    boolean remote;
    boolean otherInitiated;
    /**
     * delayMs is in milliseconds, while elapsedUSec is in microseconds.
     */
    int delayMs;
    long elapsedUSec;
    String manifestFilePath;

    /**
     * Creates an empty snapshot; classes in this package assign each field directly.
     */
    SessionStats() {
    }

    /** Returns the bandwidth cap.
     *@return The bandwidth cap, if set.
     */
    public int getBandwidthCapKbps() {
        return bandwidthCapKbps;
    }

    public String getCookie() {
        return cookie;
    }

    /** Returns the delay, in milliseconds, of this session. */
    public int getDelayMs() {
        return delayMs;
    }

    /** Returns the string representation of the path where this session is transferring files. 
     * @return The destination path for this session's transfer.
     */
    public String getDestPath() {
        return destPath;
    }

    /** Returns the direction of this session's transfer (i.e. upload or download).
     * @return The string representing the direction of transfer.
     */
    public String getDirection() {
        return direction;
    }

    /** Returns the elapsed time of this transfer.
     * @return The elapsed time in microseconds.
     */
    public long getElapsedUSec() {
        return elapsedUSec;
    }

    /** Returns the encryption mode in use for this session.
     * @return The type of encryption.
     */
    public Encryption getEncryption() {
        return encryption;
    }

    /** Returns the error code reported by the ascp process in case the <code>Session</code> has a <code>FAILED</code>
     * status.
     * @return The error as a reported error code.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /** Returns the more specific description of the error occurred in case the session is in FAILED state.
     * @return The description of the error.
     */
    public String getErrorDescription() {
        return errorDescription;
    }

    /** Returns the number of files successfully transferred so far.
     * @return The number of files transferred.
     */
    public long getFilesComplete() {
        return filesComplete;
    }

    /** Returns the number of files reported as failed so far.
     * @return The number of file processed but failed.
     */
    public long getFilesFailed() {
        return filesFailed;
    }

    /** Returns the remote host in this transfer session.
     * @return The host address.
     */
    public String getHost() {
        return host;
    }

    /** Returns the session ID.
     * @return The string representing the session id.
     */
    public String getId() {
        return id;
    }

    /** Returns the manifest file path of this session.
     * @return The path of the transfer manifest file.
     */
    public String getManifestFilePath() {
        return manifestFilePath;
    }

    /** Returns the measured link rate.
     * @return The measured link rate, in kilobits per second.
     */
    public int getMeasuredLinkRateKbps() {
        return measuredLinkRateKbps;
    }

    /** Returns the minimum rate guarantee.
     * @return The minimum rate, in kilobits per second.
     */
    public int getMinRateKbps() {
        return minRateKbps;
    }

    public Policy getPolicy() {
        return policy;
    }

    /** Returns the pre-calculated total of bytes to be transferred for this session.
     */
    public long getPreCalcTotalBytes() {
        return preCalcTotalBytes;
    }

    /** Returns the pre-calculated total number of files to be transferred for this session.
     */
    public int getPreCalcTotalFiles() {
        return preCalcTotalFiles;
    }

    /** Returns an array of strings with all the source paths of the source files of this transfer session.
     * @return An array of strings with the source paths set for this session.
     */
    public String[] getSourcePaths() {
        // Returns the stored array itself, not a copy, so any change a caller makes shows up in
        // this snapshot.
        return sourcePaths;
    }

    /** Returns the start time of a session.
     * @return A Date object with the session's start time.
     */
    public Date getStartTime() {
        // Returns the stored Date itself, not a copy.
        return startTime;
    }

    /** Returns the session state (idle, running etc. ).
     * @return The current session's state.
     */
    public SessionState getState() {
        return state;
    }

    /**
     * Returns the target rate, in kilobits per second.
     */
    public int getTargetRateKbps() {
        return targetRateKbps;
    }

    /** Returns the authentication token optionally sent from the remote host to the local
     * host.
     * @return The authentication token.
     */
    public String getToken() {
        return token;
    }

    /** Returns how many bytes were detected lost during transfer.
     * @return The number of lost bytes detected during the transfer.
     */
    public long getTotalLostBytes() {
        return totalLostBytes;
    }

    /** Returns the total number of bytes that has been transmitted from the beginning of the session.
     * @return The total sent in bytes across the network.
     */
    public long getTotalTransferredBytes() {
        return totalTransferredBytes;
    }

    /** Returns how many bytes have been written so far for this transfer session.
     * @return The total written in bytes of the current session.
     */
    public long getTotalWrittenBytes() {
        return totalWrittenBytes;
    }

    public int getUdpPort() {
        return udpPort;
    }

    /** Returns the user name.
     * @return The user specified in the transfer.
     */
    public String getUser() {
        return user;
    }

    /** Returns whether the session was initiated by the other end.
     * @return true if initiated by the other end, false otherwise. 
     */
    public boolean isOtherInitiated() {
        return otherInitiated;
    }

    /** Returns the remote indicator, meaning that the remote user initiated the session from the remote host.
     * @return true if session initiated remotely, false otherwise. 
     */
    public boolean isRemote() {
        return remote;
    }

}
