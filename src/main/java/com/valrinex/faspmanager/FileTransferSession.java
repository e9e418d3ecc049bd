package com.valrinex.faspmanager;

import solrafen.frameworks.util.ConversionUtils;

import com.valrinex.faspmanager.FaspMessage.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Represents a fasp transfer session for downloading or uploading a file.
 * </p>
 * 
 * 
 */
class FileTransferSession extends Session {
	private static final Logger LOGGER = LoggerFactory
       .getLogger(FileTransferSession.class.getName());

    // session level statistics that do not fit into the Session object
    private int completedFileCount = 0;
    private FileInfo currentFileInfo = null;
    // the expanded path to the destination directory before any renaming
    private String destinationPath = null;
    
    private int errorFileCount = 0;
    // list of file info objects for each file in the transfer job
    private final List<FileInfo> fileInfoList = new ArrayList<>();

    private TransferEvent event;
    
    // the expanded paths to the source files of the transfer before any edits
    private String[] sourcePaths = null;
    
    // the number of files to be transferred in this session 
    private int sourceFileCount = 0;

    // the file size in bytes of the transfer
    private long sourceSizeBytes = 0; // = 0 means unknown
    
    /**
     * Set in both constructors from the shared FaspManager.fm; processMgmtMessage dereferences it
     * when answering an AUTHORIZATION query.
     */
    private FaspManager fm = null;     
    
    /**
     * Default constructor for internal use.
     */
    protected FileTransferSession() {
        fm = FaspManager.fm;
        assert (fm != null);
    }

    /**
     * Constructor for a fasp transfer.
     * 
     * @param order
     *            the transfer order containing the source and destination parameters.
     */
    protected FileTransferSession(TransferOrder order) {
        super(order);
        fm = FaspManager.fm;
        // Only persistent sessions accept addSource and cancelSource; non-persistent ones throw
        // InvalidOperationException.
        persistent = order.getXferParams().persist;
    }
    
    /**
     * Adds a listener for the file transfer session events.
     *
     * @param listener the listener to add
     */
    @Override
	public void addListener(TransferListener listener) {
        synchronized (listenerList) {
            listenerList.add(TransferListener.class, listener);
        }
    }

    /**
     * For a persistent ascp session, add an additional source path. The paths are sent to the underlying ascp
     * immediately.
     *
     * @param source - expanded local source path as an absolute path
     * @param destination - destination path as an absolute path
     * @param startOffset - start offset in bytes of source path to be transferred. Use 0 to ignore this parameter.
     * @param endOffset - end offset in bytes of source path to be transferred. Use 0 to ignore this parameter.
     * 
     * @throws ControlException
     * @throws InvalidOperationException
     * @throws StateException
     */
    public void addSource(String source, String destination, long startOffset,
            long endOffset) throws ControlException, StateException, InvalidOperationException {
        if (!persistent) {
            throw new InvalidOperationException(
                    "Cannot add source to a non-persistent session");
        }
        // Checks run in order: not persistent, then finished, then no session control yet (sc is
        // null), then locked, each with its own exception.
        if (isFinished()) {
            LOGGER.warn(id + " - session already ended");
            throw new StateException("Session already ended");
        }
        if (sc == null) {
            LOGGER.warn(id
                    + " - session not setup yet. It is too early to add a source");
            throw new StateException("Too early to add a source.");
        }
        if (persistentSessionLocked) {
            throw new StateException(
                    "Persistent session locked - cannot add source path. Was lockPersistentSession called ?");
        }

        FaspMessage mgmtMsg = new FaspMessage();
        mgmtMsg.setType(Type.START);
        mgmtMsg.setSource(source);
        mgmtMsg.setDestination(destination);
        
        // A range is sent only when either offset is non-zero, e.g. 100 and 0 give "100:0".
        if (startOffset != 0 || endOffset != 0) {
            mgmtMsg.setFileBytes(startOffset + ":" + endOffset); 
        }

        try {
            // On failure the IOException is wrapped in a ControlException that names the source
            // path.
            sendMgmtMessage(mgmtMsg, faspVersion);
        } catch (IOException e) {
            throw new ControlException("Error adding source: " + source + " "
                    + e.getLocalizedMessage(), e);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(id + " - adding source:" + source + " dest:" + destination);
        }
    }
    
    /**
     * @return the environmental variables needed to start the ascp process
     */
    @Override
    Map<String, String> buildEnv() {
        Map<String, String> env = super.buildEnv();
        XferParams xferParams = order.getXferParams();
        // The content protection password goes to ascp through the environment, not the command
        // line, and only when content protection is not OFF.
        if (xferParams.contentProtection != ContentProtection.OFF) {
            env.put("SOLRAFEN_SCP_FILEPASS", xferParams.contentProtectionPass);
        }
        return env;
    }

    /**
     * For a persistent ascp session, cancel a source path
     *
     * @param source - expanded local source path as an absolute path
     * 
     * @throws InvalidOperationException if this is not a persistent transfer
     * @throws StateException if the transfer has already finished
     * @throws ControlException if there is an error sending the command to remove the source
     */
    void cancelSource(String source) throws InvalidOperationException, StateException, ControlException {
        if (!persistent) {
            throw new InvalidOperationException(
                    "Cannot cancel source in a non-persistent session");
        }
        if (isFinished()) {
            LOGGER.warn(id + " - session already ended - cannot cancel");
            throw new StateException("Session already ended");
        }
        if (sc == null) {
            LOGGER.warn(id
                    + " - session not setup yet. Too early to add a source");
            throw new StateException("Too early to cancel a source.");
        }

        // A STOP message with only the source set asks the running ascp to drop that path.
        FaspMessage mgmtMsg = new FaspMessage();
        mgmtMsg.setType(Type.STOP);
        mgmtMsg.setSource(source);

        try {
            sendMgmtMessage(mgmtMsg, faspVersion);
        } catch (IOException e) {
            // This message says "adding" although the operation is a cancel.
            throw new ControlException("Error adding source: " + source + " "
                    + e.getLocalizedMessage(), e);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(id + " - cancelling source:" + source);
        }
    }
    
    /**
     * Return the FileInfo object for file named 'name' or null if that file has not started yet.
     * 
     * @param name the local file name
     * @return the corresponding FileInfo object
     */
    private FileInfo findFileInfo(String name) {
        // Linear search by exact name under the list lock; it returns the first match, so a
        // duplicate name resolves to the earliest entry still in the list.
        synchronized (fileInfoList) {
            for (FileInfo fi : fileInfoList) {
                if (fi.name.equals(name)) {
                    return fi;
                }
            }
            return null;
        }
    }

    /**
     * @return the number of files successfully transferred so far in  the job
     */
    public int getCompletedFileCount() {
        return completedFileCount;
    }

    /**
     * @return the FileInfo object describing the file currently being transferred, or null, if transfer is about to start
     */
    public FileInfo getCurrentFileInfo() {
        return currentFileInfo;
    }
    
    /**
     * @return the expanded path to the destination directory before any renaming
     */
    public String getDestination() {
        return destinationPath;
    }

    /**
     * @return the number of files that were skipped or failed during the transfer 
     */
    public int getErrorFileCount() {
        return errorFileCount;
    }
    
    /**
     * @return the expanded source file paths for the transfer.
     */
    public String[] getSource() {
        return sourcePaths;
    }

    /**
     * Returns the number of source files in the transfer, or 0 if it is not known yet.
     * 
     * @return the number of source files
     */
    public int getSourceFileCount() {
        return sourceFileCount;
    }

    /**
     * Returns the number of source payload bytes in the transfer, or 0 if it is not known yet.
     * 
     * @return the size of the source payload bytes
     */
    public long getSourceSizeBytes() {
        return sourceSizeBytes;
    }

    /**
     * @return a snapshot of the state of the transfer session
     */
	protected SessionStats getStats() {
        // Builds a new snapshot on each call, so listeners see values as of the current message.
        // The sourcePaths array is shared, not copied.
        SessionStats stats = new SessionStats();
        stats.bandwidthCapKbps = bandwidthCapKbps;
        stats.cookie = cookie;
        stats.delayMs = rttMs;
        stats.destPath = destinationPath;
        stats.direction = upload ? "Upload" : "Download";
        stats.elapsedUSec = totalElapsedUsec;
        stats.encryption = encryption;
        stats.errorCode = errCode;
        stats.errorDescription = errDescription;
        stats.filesComplete = completedFileCount;
        stats.filesFailed = errorFileCount;
        stats.host = host;
        stats.id = id;
        stats.manifestFilePath = manifestFilePath;
        stats.measuredLinkRateKbps = bwmRateKbps;
        stats.minRateKbps = minimumRateKbps;
        stats.otherInitiated = otherInitiated;
        stats.policy = policy;
        stats.preCalcTotalBytes = sourceSizeBytes;
        stats.preCalcTotalFiles = sourceFileCount;
        stats.remote = remotelyInitiated;
        stats.sourcePaths = sourcePaths;
        stats.startTime = startTime;
        stats.state = state;
        stats.targetRateKbps = targetRateKbps;
        stats.token = token;
        stats.totalLostBytes = totalLostBytes;
        stats.totalTransferredBytes = totalTransferredBytes;
        stats.totalWrittenBytes = totalWrittenBytes;
        stats.udpPort = udpPort;
        stats.user = user;
        return stats;
    }
    
    /**
     * Wrap the invoke listeners call to remove a file info object from the list immediately following the FILE_STOP callback.
     *
     * @param e the event to invoke
     */
    @Override
	protected void invokeListeners(Object e) {
        // Walks the listener array backwards in (class, listener) pairs, so the most recently
        // added listener is called first.
        Object[] ll = listenerList.getListenerList();
        // The stats and file info are taken once before the loop, so every listener in this
        // dispatch gets the same snapshot.
        SessionStats sessionStats = getStats();
        FileInfo fi = getCurrentFileInfo();
        for (int i = ll.length - 2; i >= 0; i -= 2) {
            if (ll[i] == TransferListener.class) {
                TransferListener l = (TransferListener) ll[i + 1];
                l.fileSessionEvent((TransferEvent) e, sessionStats, fi);
            }
        }
        // Removal happens after all listeners have seen FILE_STOP, so they still receive the
        // FileInfo. This removal does not take the fileInfoList lock, unlike the add and search.
        if (e == TransferEvent.FILE_STOP) {
            // remove the closed file
            fileInfoList.remove(fi);
        }
    }

    /**
     * Manages the session statistics while processing a message. This is for Fasp 1 sessions only.
     */
    @Override
	protected void processFasp1MgmtMessage(FaspMessage m) {
        super.processFasp1MgmtMessage(m);
        processFaspMgmtMessageHelper(m);
    }

    /**
     * Manages the session statistics while processing a message. This is for Fasp 2 sessions only.
     */
    @Override
	protected void processFasp2MgmtMessage(FaspMessage m) {
        super.processFasp2MgmtMessage(m);
        processFaspMgmtMessageHelper(m);
        // Pre-transfer totals arrive only in Fasp 2 messages; an empty field keeps the earlier
        // value, and an unparsable one becomes 0 ("unknown").
        if (m.getPreXferSourceBytes().length() > 0) {
            sourceSizeBytes = ConversionUtils.longFromString(
                    m.getPreXferSourceBytes(), 0, true);
        }
        if (m.getPreXferSourceFileCount().length() > 0) {
            sourceFileCount = ConversionUtils.intFromString(
                    m.getPreXferSourceFileCount(), 0, true);
        }
    }

    /**
     * Helper method for handling common Fasp 1 and Fasp 2 manager messages.
     * 
     * @param m the management message
     */
    private void processFaspMgmtMessageHelper(FaspMessage m) {
        // Empty fields leave the previous values in place, so a message without a destination or
        // source does not clear them.
        if (m.getDestination().length() > 0) {
            destinationPath = m.getDestination();
        }
        if (m.getSource().length() > 0) {
            // Sources arrive tab-separated, e.g. "a\tb" becomes {"a", "b"}.
            sourcePaths = m.getSource().split("\t");
        }
        if (m.getFile().length() > 0) {
            // Only these three message types carry per-file state; other types with a file name
            // are ignored here.
            if (m.getType() == Type.FILEERROR || m.getType() == Type.STATS
                    || m.getType() == Type.STOP) {
                FileInfo fi = findFileInfo(m.getFile());
                if (fi == null) {
                    fi = new FileInfo();
                    synchronized (fileInfoList) {
                        fileInfoList.add(fi);
                    }
                    // The first STATS for a file not yet in the list overrides PROGRESS with
                    // FILE_START. This helper runs after processMgmtMessage has set the event and
                    // before listeners fire.
                    if (m.getType() == Type.STATS) {
                        event = TransferEvent.FILE_START;
                    }
                }
                if (m.getType() == Type.STOP) {
                    completedFileCount++;
                } else if ( m.getType() == Type.FILEERROR) {
                    errorFileCount++;
                }
                if (m.getVersion() == Version.FASP1) {
                    fi.processFasp1MgmtMessage(m);
                } else {
                    fi.processFasp2MgmtMessage(m);
                }
                // An unparsable start byte becomes -1.
                if (m.getStartByte().length() > 0) {
                    fi.startByte = ConversionUtils.longFromString(
                            m.getStartByte(), 
                            -1L, 
                            true);
                }
                // Dispatch in invokeListeners uses currentFileInfo, so this must be set before
                // listeners run.
                currentFileInfo = fi;
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valrinex.faspmanager.Session#processMgmtMessage(com.valrinex.faspmanager.FaspMessage)
     */
    @Override
	void processMgmtMessage(FaspMessage m) throws IOException {
        // The event is chosen before any processing; an unknown type is logged and returns without
        // notifying listeners.
        switch (m.getType()) {
        case DONE:
            event = TransferEvent.SESSION_STOP;
            break;
        case ERROR:
            event = TransferEvent.SESSION_ERROR;
            break;
        case FILEERROR:
            event = TransferEvent.FILE_ERROR;
            break;
        case NOTIFICATION:
            event = TransferEvent.RATE_MODIFICATION;
            // A NOTIFICATION with a bandwidth measurement is reported as BANDWIDTH_MEASUREMENT
            // instead of RATE_MODIFICATION.
            if (m.getBwMeasurement().length() != 0) {
                event = TransferEvent.BANDWIDTH_MEASUREMENT;
            }
            break;
        case QUERY:
        case INIT:
            event = TransferEvent.CONNECTING;
            break;
        case SESSION:
            event = TransferEvent.SESSION_START;
            break;
        case STATS:
            event = TransferEvent.PROGRESS;
            break;
        case STOP:
            event = TransferEvent.FILE_STOP;
            break;
        default:
            LOGGER.warn(id + " - unknown msg type : " + m.getType());
            return;
        }
        
        // The authorization reply is sent before super.processMgmtMessage, so the authorizer sees
        // stats from before this message is applied.
        if (m.getType().equals(Type.QUERY)
                && m.getQuery().equals("AUTHORIZATION")
                && fm.isAuthorizationEnabled()) {
            FaspMessage msgRsp = new FaspMessage();
            msgRsp.setType(Type.QUERYRSP);
            msgRsp.setQuery("AUTHORIZATION");
            msgRsp.setSessionId(sessionId);
            String resp = "Allowed";
            // With authorization enabled but no authorizer set, the transfer is always allowed.
            if (fm.getAuthorizer() != null) {
                if (!fm.getAuthorizer().authorizationRequest(getStats())) {
                    resp = "Denied";
                    LOGGER.warn(id
                            + " - Fasp Manager authorizer denied the transfer");
                }
            }
            msgRsp.setQueryResponse(resp);
            try {
                sendMgmtMessage(msgRsp, m.getVersion());
            } catch (IOException e) {
                final String message = "Failed to send QUERYRSP: " + e.getLocalizedMessage();
                LOGGER.error(id + " - " + message, e);
                // If the reply cannot be sent, the session is marked failed and the IOException
                // propagates, so listeners are not invoked for this QUERY.
                handleInternalError(message);
                throw e;
            }
        }

        // invoke any session-specific processing steps before calling the listeners
        try {
            super.processMgmtMessage(m);
        } catch (IOException e) {
            // honor the event variable before re-throwing
            invokeListeners(event);
            throw e;
        }
        invokeListeners(event);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valrinex.faspmanager.Session#removeListener(com.valrinex.faspmanager.TransferListener)
     */
    @Override
	public void removeListener(TransferListener userListener) {
        synchronized (listenerList) {
            listenerList.remove(TransferListener.class, userListener);
        }
    }

    protected void setSourceFileCount(int sourceFileCount) {
        this.sourceFileCount = sourceFileCount;
    }

    protected void setSourceSizeBytes(long sourceSizeBytes) {
        this.sourceSizeBytes = sourceSizeBytes;
    }
}
