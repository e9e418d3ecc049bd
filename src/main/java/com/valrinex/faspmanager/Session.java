package com.valrinex.faspmanager;

import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.PrintUtils;
import solrafen.frameworks.util.ProcessException;
import solrafen.frameworks.util.ProcessUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**<p>A <code>Session</code> represents a currently running or queued transfer session. Sessions are identified
 * by a globally unique identification string.
 * 
 */
abstract class Session {
    private static final Logger LOGGER = LoggerFactory.getLogger(Session.class);

    // Timeout waiting for ascp process to connect, in milliseconds.
    private static final long ASCP_TIMEOUT_MS = 5000;

    // Buffer size, in bytes, used for writing management messages.
    private static final int BUFSIZE = 8192;

    /** Bandwidth cap, in kilobits per second, as reported by the control messages, coming from ascp. */
    protected int bandwidthCapKbps = -1;

    /** Bandwidth information, as reported by the control messages coming from ascp. */
    protected int bwmInfo = 0;

    /** Bandwidth measured between client and server, as reported by the control messages coming from ascp. */
    protected int bwmRateKbps = 0;

    // A timer used to cancel "stale sessions".
    private Timer cleanupTimer = null;

    /** An optional cookie that can be set by the application for whatever purpose. */
    protected String cookie = "";

    /** Encryption, as reported by the control messages, coming from ascp. */
    protected Encryption encryption = null;

    /** Error code, as reported by the control messages, coming from ascp. */
    protected int errCode = 0;

    /** Error description, as reported by the control messages, coming from ascp or another internal abnormal
     * condition. */
    protected String errDescription = "";

    /** The version of the FASP protocol being used (FASP1, FASP2, etc.) */
    protected Version faspVersion = Version.FASP2;

    /** The hostname of the remote server, as reported by the control messages, coming from ascp. */
    protected String host = "";

    /** Auto-generated globally unique identifier. */
    protected String id = "";

    // The timestamp when the last cancel message was sent, in milliseconds.
    private long lastCancelSentTimeMs = -1L;

    /** List of listeners. */
    protected EventListenerList listenerList = new EventListenerList();

    // Path, on the server side, of the manifest file.
    protected String manifestFilePath = "";

    /** Minimum rate, in kilobits per second, as reported by the control messages, coming from ascp.*/
    protected int minimumRateKbps = 0;

    /** A job order set by the local end of the transfer. */
    protected JobOrder order = null;

    /** Whether the session was initiated by the local end (false) or not (true). */
    protected boolean otherInitiated = true;

    // The ascp process handle - in case it was started by the Session itself and not by the remote server.
    private Process pHandle = null;

    /** A <code>Policy</code> object, as reported by the control messages, coming from ascp. */
    protected Policy policy = null;

    /** A <code>Priority</code> object, as reported by the control messages, coming from ascp. <code>null</code> means
     * default priority. */
    protected Priority priority = null;

    /** If a remote 'self' initiated session, whether it was initiated remotely or not (locally).
     * When otherInitiated is false, this flag is always false.
     * When otherInitiated is true, this flag is set by ascp to true if the session was remotely initiated, or
     * false if it was locally initiated. */
    protected boolean remotelyInitiated = false;

    /** Round-trip time in milliseconds, as reported by the control messages, coming from ascp. */
    protected int rttMs = 0;

    // Socket channel used for the FASP management plane.
    protected SocketChannel sc = null;

    /** Globally unique identifier, as reported by the control messages, coming from ascp. */
    protected String sessionId = ""; 
    /** The timestamp of the start time of the session. */
    protected Date startTime;

    /** One of the session states. */
    protected SessionState state = SessionState.IDLE;

    /** Target rate in kilobits per second, as reported by the control messages, coming from ascp. */
    protected int targetRateKbps = 0;

    /** Optional authentication token, sent from the server. Used for token based authentication. */
    protected String token = "";

    /** Cumulative elapsed time, in microseconds, as reported by the control messages, coming from ascp. */
    protected long totalElapsedUsec = 0;

    /** Cumulative number of lost bytes, as reported by the control messages, coming from ascp. */
    protected long totalLostBytes = 0;
    /**
     * FASP1 baseline for totalLostBytes, grown only on FILEERROR. FASP2 reports totals directly
     * and never reads it.
     */
    protected long totalLostBytesTemp = 0;

    /** Cumulative number of bytes transferred, as reported by the control messages, coming from ascp */
    protected long totalTransferredBytes = 0;
    /**
     * FASP1 baseline for totalTransferredBytes, grown only on FILEERROR.
     */
    private long totalTransferredBytesTemp = 0;

    /** Cumulative number of bytes actually written on the receiving side,
     * as reported by the control messages, coming from ascp */
    protected long totalWrittenBytes = 0;
    /**
     * FASP1 baseline for totalWrittenBytes, grown only on FILEERROR.
     */
    private long totalWrittenBytesTemp = 0;

    // UDP port used by the FASP data plane for this session.
    protected int udpPort = -1;

    /** Transfer direction: true for an upload, false for a download.
     */
    protected boolean upload = true;

    /** An optional user ID to be set over the FASP auth channel. */
    protected String user = "";

    /** If true, the current session is a persistent session. Persistent sessions have special behavior. */
    protected boolean persistent = false;

    /** True as soon as a linger stop is sent. This flag prevents the use of persistent
     * session resources. */
    protected boolean persistentSessionLocked = false;

    /** Constructor for sessions that are not created from a local job order. */
    protected Session() {
        // Other-initiated sessions keep otherInitiated true and have no order. Their fields are
        // filled from incoming management messages.
        init(null);

        // Generate and store a universally unique ID to be used after the session started.
        id = UUID.randomUUID().toString();
    }

    /** The constructor.
     * @param order <code>JobOrder</code> to be associated to the session.
     */
    public Session(JobOrder order) {
        init(order);

        // This is a user-instantiated session, so the otherInitiated flag is always false.
        otherInitiated = false;
        // Must stay false here; FASP2 messages update it only when otherInitiated is true.
        remotelyInitiated = false;

        // Generate and store a universally unique ID to be used after the session started.
        id = UUID.randomUUID().toString();
    }

    /** The copy constructor.
     * @param session The <code>Session</code> object to be copied to this instance.
     */
    protected Session(Session session) {
        // Copies every instance field declared in Session, private ones included, by reference.
        // The copy therefore shares the channel, job order, listener list, timer and process
        // handle with the original. Fields declared in subclasses are not copied, and final or
        // static fields are skipped.
        final Field[] fields = Session.class.getDeclaredFields();

        for (Field field : fields) {
            try {
                final int modifiers = field.getModifiers();
                if (Modifier.isFinal(modifiers) || Modifier.isStatic(modifiers))
                    continue;

                // If a field cannot be accessed, the error is logged and that field keeps its
                // initialized default; copying continues with the next field.
                field.set(this, field.get(session));
            } catch (IllegalAccessException e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
        }
    }

    /** Adds a <code>TransferListener</code> to the session.
     * @param tl The <code>TransferListener</code> to be added to the session.
     */
    public abstract void addListener(TransferListener tl);

    /** Checks if the ascp process is still running.
     * @return True iff the process is no longer running.
     */
    public boolean ascpExited() {
        // Sessions started by the remote side have no process handle, so they never count as
        // exited and the stale-session task cannot fail them.
        if (pHandle == null) return false; // The ascp process was not started by this session
        try {
            final int exitValue = pHandle.exitValue();
            // An exit value of 259 is treated like a running process, so it never counts as
            // exited.
            return exitValue != 259;
        } catch (IllegalThreadStateException e) {
            // IllegalThreadStateException is thrown when there's no exit value (still running).
            return false;
        }
    }

    // Builds a Java-style environment table for the ascp process.
    Map<String, String> buildEnv() {
        final Map<String, String> env = new HashMap<String, String>();

        // Requires a non-null order. Null or empty values are left out entirely rather than
        // exported as empty variables.
        if (order.getServer().getPassword() != null && order.getServer().getPassword().length() != 0) env.put(
                "SOLRAFEN_SCP_PASS", order.getServer().getPassword());
        if (order.getXferParams().cookie != null && order.getXferParams().cookie.length() != 0) env.put(
                "SOLRAFEN_SCP_COOKIE", order.getXferParams().cookie);
        if (order.getXferParams().token != null && order.getXferParams().token.length() != 0) env.put(
                "SOLRAFEN_SCP_TOKEN", order.getXferParams().token);
        if (order.getXferParams().license != null && order.getXferParams().license.length() != 0) env.put(
                "SOLRAFEN_SCP_LICENSE", order.getXferParams().license);

        return env;
    }

    /** Cancels the session if it is transferring or in the queue.
     * 
     * @throws ControlException
     */
    public void cancel() throws ControlException {
        // A finished session returns quietly instead of throwing.
        if (isFinished()) {
            LOGGER.debug(id + " - session already ended");
            return;
        }

        // The state changes before the channel check. A session without a channel stays CANCELING
        // and sends nothing here. Because lastCancelSentTimeMs is still -1, the first management
        // message processed afterwards triggers the send.
        state = SessionState.CANCELING;

        if (null == sc) return;
            
        // Save the current timestamp, in milliseconds.
        lastCancelSentTimeMs = System.currentTimeMillis();

        final FaspMessage message = new FaspMessage();
        message.setType(FaspMessage.Type.CANCEL);
        try {
            sendMgmtMessage(message, faspVersion);
        } catch (IOException e) {
            throw new ControlException("Error canceling session | id=" + id + " | cookie=" + cookie +
                    " | exception=" + e.getLocalizedMessage(), e);
        }
        LOGGER.info(id + " - cancel sent");

        // Reached only after a successful send. It stops the stale-session check from later
        // marking a cancelled session FAILED.
        if (null != cleanupTimer)
            cleanupTimer.cancel();
    }

    /** Performs cleanup operations after a session has finished, i.e. successfully or not. */
    void cleanUp() {
        // Close the socket channel.
        try {
            // Closes the channel but keeps the reference, so the null checks in cancel, setRate,
            // stop and stopWhenIdle still see a channel afterwards.
            if (sc != null) sc.close();
        } catch (IOException e) {
            LOGGER.warn(id + " - error closing channel: " + sc, e);
        }
    }

    /** Obtains the bandwidth information
     * for this session.
     * @return The bandwidth information, as reported by the control messages.
     */
    public int getBwmInfo() {
        return bwmInfo;
    }

    /** Gets the bandwidth measurement result for this session.
     * @return The bandwidth measurement value, as reported by the control messages.
     */
    public int getBwmRateKbps() {
        return bwmRateKbps;
    }

    /** Gets the socket channel for this session.
     * @return The real channel or null if the data connection was not yet created.
     */
    SocketChannel getChannel() {
        return sc;
    }

    /** Processes an internal error: marks the session as failed, stores the description and cleans up. */
    protected void handleInternalError(String desc) {
        // Sets FAILED before closing the channel; close errors are only logged.
        state = SessionState.FAILED;
        errDescription = desc;
        cleanUp();  
    }

    /** Initialization method.
     */
    private void init(JobOrder order) {
        // A null order keeps the field defaults: upload true and FASP2.
        if (order != null) {
            this.order = order;
            upload = order.isUpload();
            faspVersion = order.getXferParams().faspVersion;
        }
    }

    protected abstract void invokeListeners(Object msg);

    /** Checks if the session is finished. A finished session is a failed, successful or cancelled session.
     * @return true iff the session is finished.
     */
    public boolean isFinished() {
        return state == SessionState.FAILED || state == SessionState.FINISHED || state == SessionState.CANCELED;
    }

    /** Process a management message, when the session is in FASP1 mode. Apart from processing the information
     * that is relayed in the message, this method carries out internal finite state machinery to maintain the
     * correct representation of the state of this session.
     * @param m Message with which the session shall be updated.
     */
    protected void processFasp1MgmtMessage(FaspMessage m) {
        // Messages arriving after a terminal state are ignored, which freezes the final counters
        // and state.
        if (isFinished())
            return;

        // The version follows the last processed message, so later cancel, setRate and stop calls
        // use that message format.
        faspVersion = Version.FASP1;

        // Each of the fields below can be set in a FaspMessage and carry the current value or an empty string
        // to indicate absence of a value (if in last message it was absent, we don't allow to wipe out
        // the previous value).
        if (m.getServiceLevel().length() > 0)
            bandwidthCapKbps = ConversionUtils.intFromString(m.getServiceLevel(), -1, true);
        if (m.getCookie().length() > 0)
            cookie = m.getCookie();
        // FIXME - parse encryption params, not just presence
        if (m.getEncryption().length() > 0)
            encryption = Encryption.fromMgmtValue(m.getEncryption());
        if (m.getHost().length() > 0)
            host = m.getHost();
        // Any direction other than exactly "Receive" is taken as an upload.
        if (m.getDirection().length() > 0) {
            if (m.getDirection().equals("Receive"))
                upload = false;
            else
                upload = true;
        }
        if (m.getMinRate().length() > 0)
            minimumRateKbps = ConversionUtils.intFromString(m.getMinRate(), -1, true);
        if (m.getAdaptive().length() > 0)
            policy = Policy.fromMgmtValue(m.getAdaptive());

        // Hardcoded, at least for FASP1.
        priority = Priority.DEFAULT;

        // Only the first slash-separated value of this report is used as the round-trip time.
        if (m.getRexInfo().length() > 0)
            rttMs = ConversionUtils.intFromString(new StringTokenizer(m.getRexInfo(), "/").nextToken(), -1, true);
        if (m.getRate().length() > 0)
            targetRateKbps = ConversionUtils.intFromString(m.getRate(), -1, true);
        if (m.getToken().length() > 0)
            token = m.getToken();
        if (m.getElapsedUsec().length() > 0)
            totalElapsedUsec = ConversionUtils.longFromString(m.getElapsedUsec(), -1, true);
        if (m.getPort().length() > 0)
            udpPort = ConversionUtils.intFromString(m.getPort(), -1, true);
        if (m.getUser().length() > 0)
            user = m.getUser();

        // The BLOCK_INFO report has slash-separated values.
        // For FASP1, we are interested in the 3rd one. It will be multiplied by the payload length:
        // 1428 bytes without encryption and 1460 bytes otherwise.
        long currentLostBytes = 0;
        // FASP1 reports lost blocks, not bytes. The third slash-separated value is the block
        // count, so at least three values must be present. With "x/y/5" and no encryption the loss
        // is 5 * 1428 = 7140 bytes. If encryption was never reported (null), the 1460-byte size is
        // used.
        if (m.getBlockInfo().length() > 0) {
            final String[] tempArray = m.getBlockInfo().split("/");
            final long numLostBlocks = ConversionUtils.longFromString(tempArray[2], 0, true);
            final int payloadSize = (encryption == Encryption.NONE ? 1428 : 1460);
            currentLostBytes = numLostBlocks * payloadSize;
        }
        // FASP1 counters restart with each file, so each total is the baseline banked from earlier
        // failed files plus the current file's value.
        totalLostBytes = totalLostBytesTemp + currentLostBytes;

        // Calculate number of bytes transferred since the last time a file transfer started successfully.
        long currentTransferredBytes = 0;
        // Counted only when both values are present. For example, written 10000 with start byte
        // 4000 adds 6000 on top of the baseline.
        if (m.getStartByte().length() > 0 && m.getWritten().length() > 0)
            currentTransferredBytes = ConversionUtils.longFromString(m.getWritten(), 0, true) -
                ConversionUtils.longFromString(m.getStartByte(), 0, true);
        totalTransferredBytes = totalTransferredBytesTemp + currentTransferredBytes;

        // Get directly number of bytes written since the last time a file transfer started successfully.
        long currentWrittenBytes = 0;
        if (m.getWritten().length() > 0)
            currentWrittenBytes = ConversionUtils.longFromString(m.getWritten(), 0, true);
        totalWrittenBytes = totalWrittenBytesTemp + currentWrittenBytes;


        // State machine.
        switch (m.getType()) {
            // Types without a case here leave the FASP1 state unchanged.
            case DONE:
                state = SessionState.FINISHED;
                break;

            case ERROR:
                errCode = ConversionUtils.intFromString(m.getCode(), -1, true);
                errDescription = m.getDescription();
                // An error that arrives after a cancel request counts as a cancellation, not a
                // failure. The code and description are still stored.
                if (state == SessionState.CANCELING)
                    state = SessionState.CANCELED;
                else
                    state = SessionState.FAILED;
                break;

            case INIT:
                state = SessionState.CONNECTING;
                break;

            case QUERY:
                state = SessionState.AUTHENTICATING;
                break;

            case SESSION:
                state = SessionState.TRANSFERRING;
                break;

            // Banks this file's counters into the baselines so the next file's restarted counters
            // do not erase them. Only FILEERROR banks; every other type leaves the baselines
            // unchanged.
            case FILEERROR:
                // Just a single file error - nothing fatal.
                // Back up the current transfer stats to be used by the next transfer.
                // These counts start from the last successfully finished file transfer - see the total*Bytes code above.
                totalLostBytesTemp += currentLostBytes;
                totalTransferredBytesTemp += currentTransferredBytes;
                totalWrittenBytesTemp += currentWrittenBytes;
                break;
        }
    }

    /** Process a management message, when the session is in FASP2 mode. Apart from processing the information
     * in the message, this method carries out internal finite state machinery to maintain correct
     * representation of the state of this session.
     * 
     * @param m Message with which the session is updated.
     */
    protected void processFasp2MgmtMessage(FaspMessage m) {
        if (isFinished())
            return;

        faspVersion = Version.FASP2;

        // Each of the fields below can be set in a FaspMessage and carry the current value or an empty string
        // to indicate absence of a value (if in last message it was absent, we don't allow to wipe out
        // the previous value).
        if (m.getSessionId().length() > 0)
            sessionId = m.getSessionId();
        if (m.getBwInfo().length() > 0)
            bwmInfo = ConversionUtils.intFromString(m.getBwInfo(), 0, true);
        if (m.getBwMeasurement().length() > 0)
            bwmRateKbps = ConversionUtils.intFromString(m.getBwMeasurement(), 0, true);
        if (m.getServiceLevel().length() > 0)
            bandwidthCapKbps = ConversionUtils.intFromString(m.getServiceLevel(), -1, true);
        if (m.getCookie().length() > 0)
            cookie = m.getCookie();
        if (m.getEncryption().length() > 0)
            // TODO - parse encryption params, not just presence
            encryption = Encryption.fromMgmtValue(m.getEncryption());
        if (m.getHost().length() > 0)
            host = m.getHost();
        if (m.getDirection().length() > 0) {
            if (m.getDirection().equals("Receive"))
                upload = false;
            else
                upload = true;
        }
        // Percentage values are skipped, leaving the previous absolute minimum rate in place.
        if (m.getMinRate().length() > 0) {
            // Ignore this if it is a percentage...
            if (!m.getMinRate().contains("%"))
                minimumRateKbps = ConversionUtils.intFromString(m.getMinRate(), -1, true);
        }
        if (m.getAdaptive().length() > 0)
            policy = Policy.fromMgmtValue(m.getAdaptive());

        // Runs after the adaptive field is read, so a HIGH priority overrides any policy carried
        // in the same message.
        if (m.getPriority().length() > 0) {
            priority = Priority.fromMgmtValue(m.getPriority());
            // If priority is Priority.HIGH then policy must be "high".
            if (priority == Priority.HIGH)
                policy = Policy.HIGH;
        }

        // The remote flag is only taken into account for sessions that were not initiated locally.
        if (otherInitiated && m.getRemote().length() > 0)
            remotelyInitiated = m.getRemote().equalsIgnoreCase("yes");

        if (m.getDelay().length() > 0)
            rttMs = ConversionUtils.intFromString(m.getDelay(), -1, true);
        if (m.getRate().length() > 0) {
            // TODO - is rate reported as percentage or absolute? ignore percentage for now...
            if (!m.getRate().contains("%"))
                targetRateKbps = ConversionUtils.intFromString(m.getRate(), -1, true);
        }
        if (m.getToken().length() > 0)
            token = m.getToken();
        if (m.getElapsedUsec().length() > 0)
            totalElapsedUsec = ConversionUtils.longFromString(m.getElapsedUsec(), -1, true);
        // FASP2 reports cumulative totals, so they overwrite the fields directly and the FASP1
        // baselines play no part.
        if (m.getLoss().length() > 0)
            totalLostBytes = ConversionUtils.longFromString(m.getLoss(), -1, true);
        if (m.getTransferBytes().length() > 0)
            totalTransferredBytes = ConversionUtils.longFromString(m.getTransferBytes(), -1, true);
        if (m.getFileBytes().length() > 0)
            totalWrittenBytes = ConversionUtils.longFromString(m.getFileBytes(), -1, true);
        if (m.getPort().length() > 0)
            udpPort = ConversionUtils.intFromString(m.getPort(), -1, true);
        if (m.getUser().length() > 0)
            user = m.getUser();
        if (m.getManifestFile().length() > 0)
            manifestFilePath = m.getManifestFile();

        // While CANCELING, only DONE or ERROR change the state; INIT, SESSION and STATS leave it
        // CANCELING. An ERROR then yields CANCELED, while DONE yields FINISHED even during a
        // cancel. QUERY never changes the FASP2 state.
        if (m.getType() == FaspMessage.Type.DONE)
            state = SessionState.FINISHED;
        else if (m.getType() == FaspMessage.Type.ERROR) {
            errCode = ConversionUtils.intFromString(m.getCode(), -1, true);
            errDescription = m.getDescription();
            if (state == SessionState.CANCELING)
                state = SessionState.CANCELED;
            else
                state = SessionState.FAILED;
        } else if (state != SessionState.CANCELING) {
            // TODO - add a flag for full cancel vs. individual file error 
            // if canceling, payload (FILE) index 1 stat updates may occur
            if (m.getType() == FaspMessage.Type.INIT)
                state = SessionState.CONNECTING;
            else if (m.getType() == FaspMessage.Type.SESSION)
                state = SessionState.STARTING;
            else if (m.getType() == FaspMessage.Type.STATS)
                state = SessionState.TRANSFERRING;
        }
    }

    /** Parses a given management-plane message to update the corresponding session. Called
     * as soon as a new message is received from the FASP ascp instance.
     * Checks whether the message is a password query and if so answers that query. If the
     * message type is ERROR or DONE, closes the management channel.
     * 
     * @param m FaspMessage to be processed.
     * @throws IOException 
     */
    synchronized void processMgmtMessage(FaspMessage m) throws IOException {
        // Only forward a cancel if the daemons have not responded in a reasonable time.
        if (state == SessionState.CANCELING && System.currentTimeMillis() - lastCancelSentTimeMs > 3000)
            try {
                // Re-sends the cancel once more than 3000 ms have passed since the last one.
                // cancel() refreshes the timestamp, so re-sends are spaced at least 3000 ms apart.
                // A failure is only logged so the incoming message is still processed.
                cancel();
            } catch (ControlException e) {
                LOGGER.error(id + " - error canceling: " + e.getLocalizedMessage());
            }

        // Process the message, depending on the FASP version of the message. Since FASP1 and FASP2 messages are
        // fundamentally different, we handle them differently.
        if (m.getVersion() == Version.FASP1)
            processFasp1MgmtMessage(m);
        else if (m.getVersion() == Version.FASP2)
            processFasp2MgmtMessage(m);

        // Checked after the version-specific update, so the final counters and state are stored
        // before the channel closes. A message of any other version skips the update but still
        // reaches this step.
        if (m.getType() == FaspMessage.Type.ERROR || m.getType() == FaspMessage.Type.DONE) {
            // Now do regular file transfer cleanup.
            cleanUp();
        } else if (m.getType() == FaspMessage.Type.QUERY && m.getQuery().equals("PASSWORD")) {
            // Now send the QUERYRSP back.
            final FaspMessage queryRspMsg = new FaspMessage();
            queryRspMsg.setType(FaspMessage.Type.QUERYRSP);
            // Answers the password query from the job order, so this path requires a session
            // created with a JobOrder.
            queryRspMsg.setPassword(order.getServer().getPassword());
            queryRspMsg.setToken(order.getXferParams().token);

            try {
                // Send the response message.
                sendMgmtMessage(queryRspMsg, m.getVersion());
            } catch (IOException e) {
                String desc = "Failed to send QUERYRSP: " + e.getLocalizedMessage();
                LOGGER.error(id + " - " + desc, e);
                // A failed reply fails the whole session and closes its channel before the
                // exception is rethrown.
                handleInternalError(desc);
                throw e;
            }

        }
    }

    /** Removes a <code>TransferListener</code>.
     *@param l The <code>TransferListener</code> to be removed.
     */
    public abstract void removeListener(TransferListener l);

    /** Sends a management message over the management session.
     * @param m Message to be sent.
     * @param faspVersion FASP version to use for the message
     * @throws IOException
     */
    protected void sendMgmtMessage(FaspMessage m, Version faspVersion) throws IOException {
        // Allocates a new BUFSIZE (8192-byte) buffer for every message. cancel, setRate, stop and
        // stopWhenIdle check for a channel before calling this.
        m.write(sc, ByteBuffer.allocate(BUFSIZE), faspVersion);
    }

    /** Sets the socket channel associated to the session.
     * @param sc The channel for this session.
     */
    void setChannel(SocketChannel sc) {
        this.sc = sc;
    }

    /** Adjusts the rate control parameters of a running transfer session.
     * @param rateKbps Target rate in Kilobit per seconds.
     * @param minRateKbps Minimum rate in Kilobit per seconds.
     * @param policy Rate policy to use when the network is congested.
     * @return <code>true</code> if the message was sent, <code>false</code> otherwise. 
     * @throws ControlException
     */
    public boolean setRate(int rateKbps, int minRateKbps, Policy policy) throws ControlException {
        // Returns false instead of throwing when the session has finished or has no channel yet.
        if (isFinished()) {
            LOGGER.debug(id + " - session already ended: id=" + id + " cookie=" + cookie);
            return false;
        } else if (null == sc) {
            LOGGER.info(id + " - channel is not connected - too early to set the session rate");
            return false;
        }

        // The local rate fields are not changed here. They update only when ascp reports the new
        // values back.
        final FaspMessage message = new FaspMessage();
             
        message.setType(FaspMessage.Type.RATE);
        message.setRate(rateKbps);
        message.setMinRate(minRateKbps);
        message.setAdaptive(policy);
        try {
            sendMgmtMessage(message, faspVersion);
        } catch (IOException e) {
            throw new ControlException("Error modifying session rate: " + e.getLocalizedMessage(), e);
        }
        LOGGER.info("Setting rate parameters: target=" + rateKbps + " minimum=" + minRateKbps + " policy=" + policy + " id=" + id + " cookie=" + cookie);

        return true;
    }

    /** Starts a <code> Session</code> by executing an ascp process and returning its ID (<code>Session.id</code>).
     * @param mgmtPort Management port that ascp connects to.
     * @param faspDebug Whether ascp runs with debug output.
     * @throws LaunchException 
     * @return The Solrafen session, ID.
     */
    protected String start(int mgmtPort, boolean faspDebug) throws LaunchException {
        // CONNECTING is the only state in which the stale-session task can mark the session
        // FAILED.
        state = SessionState.CONNECTING;
        startTime = Calendar.getInstance().getTime();

        try {
            // Requires a session created with a JobOrder, because buildCommand and buildEnv both
            // read it.
            final String[] command = order.buildCommand(mgmtPort, id, faspDebug);
            LOGGER.info(id + " - starting Transfer: " + PrintUtils.stringFromArray(command, " "));

            if (Environment.isUnicodeSupportOn())
                pHandle = ProcessUtils.execUnicodeProcessNonBlocking(command, buildEnv(), null);
            else
                pHandle = ProcessUtils.execProcessNonBlocking(command, buildEnv(), null);

            // Create a timer for session cleanup in case the ascp process terminates prematurely.
            final StaleSessionCleanupTimerTask task = new StaleSessionCleanupTimerTask();
            cleanupTimer = new Timer();
            // Fires once, ASCP_TIMEOUT_MS (5000 ms) after launch. If ascp is still running then,
            // nothing is changed.
            cleanupTimer.schedule(task, ASCP_TIMEOUT_MS);
        } catch (ProcessException e) {
            // Uses the same code 11 as startAscpTimeoutCleanup. The session is already FAILED when
            // the exception propagates, and no timer was created.
            errCode = 11;
            errDescription = "Error starting transfer process: " + e.getLocalizedMessage();
            state = SessionState.FAILED;
            throw new LaunchException(errDescription);
        }

        return id;
    }

    /** Called if the ascp process terminates before it has successfully connected to us. */
    public void startAscpTimeoutCleanup() {
        // Reports the failure through the listeners. Unlike handleInternalError, it does not close
        // the channel.
        state = SessionState.FAILED;
        errDescription = "ascp process prematurely terminated";
        errCode = 11;
        invokeListeners(TransferEvent.SESSION_ERROR);   
    }

    /** Stops a session immediately (for a persistent session only).
     * @throws ControlException
     * @throws InvalidOperationException 
     */
    public void stop() throws ControlException, InvalidOperationException {
        // The finished check runs first, so a finished non-persistent session returns quietly
        // instead of throwing.
        if (isFinished()) {
            LOGGER.debug(id + " - session already ended");
            return;
        }

        if (persistent) {
            if (null == sc) return;

            final FaspMessage message = new FaspMessage();
            // A plain DONE ends the persistent session at once; stopWhenIdle adds the "Linger"
            // operation instead.
            message.setType(FaspMessage.Type.DONE);
            try {
                sendMgmtMessage(message, faspVersion);
            } catch (IOException e) {
                throw new ControlException("Error stopping session | id=" + id + " | cookie=" + cookie +
                        " | exception=" + e.getLocalizedMessage(), e);
            }
            LOGGER.info(id + " - done msg sent");

            if (null != cleanupTimer)
                cleanupTimer.cancel();
        } else {
            throw new InvalidOperationException("Not a persistent session. Use cancelTransfer");
        }
    }   

    /** Stops a session gracefully after all pending virtual links are processed (for a persistent session only).
     * @throws ControlException 
     * @throws InvalidOperationException
     */
    public void stopWhenIdle() throws ControlException, InvalidOperationException {
        if (isFinished()) {
            LOGGER.debug(id + " - session already ended");
            return;
        }

        if (!persistent)
            throw new InvalidOperationException("Not a persistent session.");

        // Without a channel, it returns without sending and without locking the persistent
        // resources.
        if (null == sc)
            return;

        final FaspMessage message = new FaspMessage();
        message.setType(FaspMessage.Type.DONE);
        message.setOperation("Linger");
        try {
            sendMgmtMessage(message, faspVersion);
        } catch (IOException e) {
            throw new ControlException("Error stopping session | id=" + id + " | cookie=" + cookie +
                    " | exception=" + e.getLocalizedMessage(), e);
        }
        LOGGER.info(id + " - done msg sent with 'linger' option");

        // Reached only after the linger DONE was sent, so persistentSessionLocked is set only on
        // success.
        if (cleanupTimer != null)
            cleanupTimer.cancel();

        // Protect the persistent session resources.
        persistentSessionLocked = true;
    }

    /** Returns a string identifying the session (its id and state).
     * @return the string representation of the Session object.
     */
    @Override
    public String toString() {
        // Produces "<id> - Transferring", using the state's display label rather than the constant
        // name.
        return id + " - " + state;
    }

    // This timer task starts cleanup of the session if the corresponding ascp process terminated before it
    // successfully connected to us via management plane.
    class StaleSessionCleanupTimerTask extends TimerTask {
        private final Session session;

        StaleSessionCleanupTimerTask() { session = Session.this; }

        @Override
        public void run() {
            // Fails the session only if it is still CONNECTING and its own ascp process has
            // exited. A running process or a remote-started session is left alone. Holding the
            // session's lock keeps processMgmtMessage from moving the state on in between.
            synchronized (session) {
                if (session.state == SessionState.CONNECTING && session.ascpExited())
                    session.startAscpTimeoutCleanup();
            }
            // Runs on every firing, so the timer thread ends whether or not cleanup happened.
            cleanupTimer.cancel(); 
        }
    }
    
    /** A SAX handler that sets the session's fields from XML elements.
     * 
     */
    class SessionXMLParser extends DefaultHandler {
        String currentElementContent = null;
        Session session = null;

        /** Constructor.
         * @param session The session to parse.
         */
        SessionXMLParser(Session session) {
            this.session = session;
        }

        /** @param buffer The parsed text chunk.
         * @param start The start position of the chunk within the buffer.
         * @param length The number of characters being parsed.
         * @throws SAXException 
         */
        @Override
        public void characters(char[] buffer, int start, int length) throws SAXException {
            super.characters(buffer, start, length);

            // Text outside an open element, such as after a closing tag, is logged and dropped.
            if (currentElementContent == null) {
                LOGGER.error("Unexpected callback");
                return;
            }

            // If called several times, the content will get accumulated.
            currentElementContent += new String(buffer, start, length);
        }

        /** @param uri The namespace.
         * @param localName the local (namespace prefix) name,
         * @param qName The string name of the closing element, given as qualified name.
         */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);

            // Ignore the root element.
            if (qName.equals(session.getClass().getSimpleName()))
                return;

            // Each element must have been opened before closing. The exception is when the root closes -
            // which is handled above. If we arrive at this point without any content, something's wrong.
            if (currentElementContent == null) {
                LOGGER.error("Unexpected callback");
                return;
            }

            // Set the parsed content value in this instance's respective member field.
            try {
                // Only fields declared directly on the session's runtime class are matched, and
                // element names must equal those field names. The value is assigned as a String;
                // any lookup or assignment failure is logged and the element skipped.
                session.getClass().getDeclaredField(qName).set(session, currentElementContent);
            } catch (Exception e) {
                LOGGER.error("Error parsing Session XML", e);
            }

            // Reset so text after this closing tag is not added to the element.
            currentElementContent = null;
        }

        /** @param uri The namespace.
         * @param localName the local (namespace prefix) name,
         * @param qName The string name of the opening element, given as qualified name.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            // Initiate element content.
            currentElementContent = "";
        }
    }
}
