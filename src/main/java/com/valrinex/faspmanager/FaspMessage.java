package com.valrinex.faspmanager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An internal structure to store manager messages.
 */
class FaspMessage {

    /**
     * All the properties that are found in fasp management messages. The enum stores the textual representation of the property
     * as well as the corresponding field in the message structure.
     */
    private enum Property {

        /**
         * Declaration order here sets the order of the lines that write and toString emit. Every
         * prefix ends in a colon, so a line matches only when its key is spelled exactly as here,
         * case included, and "ChannelFaspRcv:" can never be taken for "Channel:".
         */
        ADAPTIVE("Adaptive:", "adaptive"),

        ARG_SCANS_ATTEMPTED("ArgScansAttempted:", "argScansAttempted"),

        ARG_SCANS_COMPLETED("ArgScansCompleted:", "argScansCompleted"),

        BLOCK_INFO("BlockInfo:", "blockInfo"),

        BUFFER_RCV_SIZE("BufferRcvSize:", "bufferReceiveSize"),

        BUFFER_RCV_USED("BufferRcvUsed:", "bufferReceiveUsed"),

        BUFFER_SND_SIZE("BufferSndSize:", "bufferSendSize"),

        BUFFER_SND_USED("BufferSndUsed:", "bufferSendUsed"),

        BW_INFO("BWInfo:", "bwInfo"),

        BW_MEASUREMENT("BWMeasurement:", "bwMeasurement"),

        /**
         * Matching is case-sensitive, so only "Bytescont:" with a lowercase c is recognised, not
         * "BytesCont:".
         */
        BYTES_CONT("Bytescont:", "bytesCont"),

        CHANNEL("Channel:", "channel"),

        CHANNEL_FASP_RCV("ChannelFaspRcv:", "channelFaspRcv"),

        CHANNEL_FASP_RCV_CONT("ChannelFaspRcvCont:", "channelFaspRcvCont"),

        CHANNEL_FASP_SND("ChannelFaspSnd:", "channelFaspSnd"),

        CHANNEL_FASP_SND_CONT("ChannelFaspSndCont:", "channelFaspSndCont"),

        CHANNEL_RCV("ChannelRcv:", "channelRcv"),

        CHANNEL_SND("ChannelSnd:", "channelSnd"),

        CODE("Code:", "code"),

        COMMAND("Command:", "command"),

        COMMAND_ID("CommandId:", "commandId"),

        COOKIE("Cookie:", "cookie"),

        DELAY("Delay:", "delay"),

        DESCRIPTION("Description:", "description"),

        DESTINATION("Destination:", "destination"),

        DESTINATION_PORT("DestinationPort:", "destinationPort"),

        DIR_CREATES_ATTEMPTED("DirCreatesAttempted:", "dirCreatesAttempted"),

        DIR_CREATES_FAILED("DirCreatesFailed:", "dirCreatesFailed"),

        DIR_CREATES_PASSED("DirCreatesPassed:", "dirCreatesPassed"),

        DIR_SCANS_COMPLETED("DirScansCompleted:", "dirScansCompleted"),

        DIRECTION("Direction:", "direction"),

        DISK_INFO("DiskInfo:", "diskInfo"),

        ELAPSED("Elapsed:", "elapsed"),

        ELAPSED_USEC("Elapsedusec:", "elapsedUsec"),

        ENCRYPTION("Encryption:", "encryption"),

        FILE("File:", "file"),

        FILE_BYTES("FileBytes:", "fileBytes"),

        FILE_SCANS_COMPLETED("FileScansCompleted:", "fileScansCompleted"),

        HOST("Host:", "host"),

        LOCAL_PORT("LocalPort:", "localPort"),

        LOSS("Loss:", "loss"),

        MANIFEST_FILE("ManifestFile:", "manifestFile"),

        MIN_RATE("MinRate:", "minRate"),

        NAME("Name:", "name"),

        OPERATION("Operation:", "operation"),

        PASSWORD("Password:", "password"),

        PATH_SCANS_ATTEMPTED("PathScansAttempted:", "pathScansAttempted"),

        PATH_SCANS_EXCLUDED("PathScansExcluded:", "pathScansExcluded"),

        PATH_SCANS_FAILED("PathScansFailed:", "pathScansFailed"),

        PATH_SCANS_IRREGULAR("PathScansIrregular:", "pathScansIrregular"),

        PMTU("PMTU:", "pmtu"),

        POLICY("Policy:", "policy"),

        PORT("Port:", "port"),

        /**
         * The key sent in messages and the field name differ here. The first argument is the text
         * on the line, and the second must name a declared field.
         */
        PRE_XFER_SOURCE_BYTES("PreTransferBytes:", "preXferSourceBytes"),

        PRE_XFER_SOURCE_DIRS("PreTransferDirs:", "preXferSourceDirs"),

        PRE_XFER_SOURCE_FILE_COUNT("PreTransferFiles:", "preXferSourceFileCount"),

        PRE_XFER_SOURCE_SPECIAL_FILE_COUNT("PreTransferSpecial:", "preXferSourceSpecialFileCount"),

        PRIORITY("Priority:", "priority"),

        PROGRESS("Progress:", "progress"),

        QUERY("Query:", "query"),

        QUERY_RESPONSE("QueryResponse:", "queryResponse"),

        RATE("Rate:", "rate"),

        RATE_INFO("RateInfo:", "rateInfo"),

        REMAINING("Remaining:", "remaining"),

        REMOTE("Remote:", "remote"),

        REMOTE_PORT("RemotePort:", "remotePort"),

        RESUME_CHECK("ResumeCheck:", "resumeCheck"),

        RETRY_TIMEOUT_S("RetryTimeout:", "retryTimeoutS"),

        REX_INFO("RexInfo:", "rexInfo"),

        SCHEDULING_POLICY("SchedulingPolicy:", "schedulingPolicy"),

        SERVICE_LEVEL("ServiceLevel:", "serviceLevel"),

        SESSION_ID("SessionId:", "sessionId"),

        SIZE("Size:", "size"),

        SOURCE("Source:", "source"),

        SOURCE_PORT("SourcePort:", "sourcePort"),

        START_BYTE("StartByte:", "startByte"),

        TCP_PORT("TcpPort:", "tcpPort"),

        TOKEN("Token:", "token"),

        TRANSFER_BYTES("TransferBytes:", "transferBytes"),

        TRANSFERS_ATTEMPTED("TransfersAttempted:", "transfersAttempted"),

        TRANSFERS_FAILED("TransfersFailed:", "transfersFailed"),

        TRANSFERS_PASSED("TransfersPassed:", "transfersPassed"),

        TRANSFERS_SKIPPED("TransfersSkipped:", "transfersSkipped"),

        /**
         * The type field holds a Type, not a String, so processLine parses this property itself
         * instead of going through setField.
         */
        TYPE("Type:", "type"),

        UDP_PORT("UdpPort:", "udpPort"),

        USER("User:", "user"),

        USER_STR("UserStr:", "userStr"),

        WRITTEN("Written:", "written");

        /**
         * The exact text that starts a line for this property, including the trailing colon.
         */
        final String prefix;
        /**
         * Stays null when the constructor cannot find the named field.
         */
        Field field = null;

        /**
         * Runs once per constant when the enum is first used. fieldName must match a declared
         * field of FaspMessage exactly. A mismatch is only logged, so the enum still loads with
         * field left null.
         */
        Property(final String prefix, final String fieldName) {

            this.prefix = prefix;
            try {
                this.field = FaspMessage.class.getDeclaredField(fieldName);
            } catch (final NoSuchFieldException e) {
                FaspMessage.LOGGER.error("Attempt use unknown management field: " + fieldName + " " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * All the types of management messages.
     */
    public enum Type {
        CANCEL,
        CHANNELERROR,
        DONE,
        ERROR,
        FILEERROR,
        INIT,
        NOP,
        NOTIFICATION,
        QUERY,
        QUERYRSP,
        RATE,
        SESSION,
        START,
        STATS,
        STOP;

        /**
         * Helper to create a type from a string.
         */
        public static Type fromString(final String name) {

            // Matching is exact and case-sensitive against the constant names: "STATS" matches but
            // "Stats" does not. name must not be null, since equals is called on it.
            for (final Type type : Type.values()) {

                if (name.equals(type.toString())) {
                    return type;
                }
            }
            // An unknown name is logged and mapped to NOP rather than throwing, so one
            // unrecognised type does not abort parsing of the message.
            LOGGER.error("Type " + name + " not found.");

            return NOP;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(FaspMessage.class);

    private String adaptive = "";

    private String argScansAttempted = "";

    private String argScansCompleted = "";

    private String blockInfo = "";

    private String bufferReceiveSize = "";

    private String bufferReceiveUsed = "";

    private String bufferSendSize = "";

    private String bufferSendUsed = "";

    private String bwInfo = "";

    private String bwMeasurement = "";

    private String bytesCont = "";

    private String channel = "";

    private String channelFaspRcv = "";
    private String channelFaspRcvCont = "";
    private String channelFaspSnd = "";
    private String channelFaspSndCont = "";
    private String channelRcv = "";
    private String channelSnd = "";
    /**
     * Fields with no Property entry, such as the client and server address and port fields, are
     * never filled by processLine and never sent by write.
     */
    private String clientAppAddr = "";
    private String clientAppPort = "";

    private String clientAscpAddr = "";
    private String clientAscpPort = "";
    private String code = "";
    private String command = "";
    private String commandId = "";
    private String cookie = "";
    private String delay = "";
    private String description = "";
    private String destination = "";
    private String destinationPort = "";

    private String dirCreatesAttempted = "";

    private String dirCreatesFailed = "";

    private String dirCreatesPassed = "";
    private String direction = "";
    private String dirScansCompleted = "";
    private String diskInfo = "";
    private String elapsed = "";
    private String elapsedUsec = "";

    private String encryption = "";

    private String file = "";
    private String fileBytes = "";
    private String fileScansCompleted = "";
    private String host = "";
    /**
     * Has no Property entry. It changes only through setInternalMessage and is never read from or
     * written to the channel.
     */
    private String internalMessage = "";
    private String localPort = "";
    private String loss = "";
    private String manifestFile = "";
    private String minRate = "";
    private String name = "";
    private String operation = "";
    private String password = "";
    private String pathScansAttempted = "";

    private String pathScansExcluded = "";

    private String pathScansFailed = "";

    private String pathScansIrregular = "";

    private String pmtu = "";

    private String policy = "";

    private String port = "";

    private String preXferSourceBytes = "";

    private String preXferSourceDirs = "";

    private String preXferSourceFileCount = "";

    private String preXferSourceSpecialFileCount = "";

    private String priority = "";

    private String progress = "";

    private String query = "";

    private String queryResponse = "";

    private String rate = "";

    private String rateInfo = "";

    private String remaining = "";

    private String remote = "";

    private String remotePort = "";

    private String resumeCheck = "";

    private String retryTimeoutS = "";

    private String rexInfo = "";

    private String schedulingPolicy = "";

    private String serverAppAddr = "";

    private String serverAppPort = "";

    private String serverAscpAddr = "";

    private String serverAscpPort = "";

    private String serviceLevel = "";
    private String sessionId = "";
    private String size = "";
    /**
     * Not a message property. write takes its channel as a parameter and does not read this field.
     */
    private SocketChannel socketChannel = null;
    private String source = "";

    private String sourcePort = "";
    private String startByte = "";
    private String tcpPort = "";
    private String token = "";

    private String transferBytes = "";

    private String transfersAttempted = "";
    private String transfersFailed = "";
    private String transfersPassed = "";
    private String transfersSkipped = "";

    /**
     * Defaults to NOP, which is non-empty, so write always emits a "Type:" line.
     */
    private Type type = Type.NOP;
    private String udpPort = "";

    private String user = "";

    private String userStr = "";
    /**
     * Set when parsing incoming messages.
     */
    private Version version = null; // set when parsing incoming messages

    private String written = "";

    /**
     * @return Returns the adaptive.
     */
    public String getAdaptive() {

        return this.adaptive;
    }

    public String getArgScansAttempted() {

        return this.argScansAttempted;
    }

    public String getArgScansCompleted() {

        return this.argScansCompleted;
    }

    public String getBlockInfo() {

        return this.blockInfo;
    }

    public String getBufferReceiveSize() {

        return this.bufferReceiveSize;
    }

    public String getBufferReceiveUsed() {

        return this.bufferReceiveUsed;
    }

    public String getBufferSendSize() {

        return this.bufferSendSize;
    }

    public String getBufferSendUsed() {

        return this.bufferSendUsed;
    }

    public String getBwInfo() {

        return this.bwInfo;
    }

    /**
     * @return the bwMeasurement
     */
    public String getBwMeasurement() {

        return this.bwMeasurement;
    }

    public String getBytesCont() {

        return this.bytesCont;
    }

    /**
     * @return Returns the channel.
     */
    public String getChannel() {

        return this.channel;
    }

    /**
     * @return Returns the channelFaspRcv.
     */
    public String getChannelFaspRcv() {

        return this.channelFaspRcv;
    }

    /**
     * @return Returns the channelFaspRcvCont.
     */
    public String getChannelFaspRcvCont() {

        return this.channelFaspRcvCont;
    }

    /**
     * @return Returns the channelFaspSnd.
     */
    public String getChannelFaspSnd() {

        return this.channelFaspSnd;
    }

    /**
     * @return Returns the channelFaspSndCont.
     */
    public String getChannelFaspSndCont() {

        return this.channelFaspSndCont;
    }

    /**
     * @return Returns the channelRcv.
     */
    public String getChannelRcv() {

        return this.channelRcv;
    }

    /**
     * @return Returns the channelSnd.
     */
    public String getChannelSnd() {

        return this.channelSnd;
    }

    /**
     * @return Returns the clientAppAddr.
     */
    public String getClientAppAddr() {

        return this.clientAppAddr;
    }

    /**
     * @return Returns the clientAppPort.
     */
    public String getClientAppPort() {

        return this.clientAppPort;
    }

    /**
     * @return Returns the clientAscpAddr.
     */
    public String getClientAscpAddr() {

        return this.clientAscpAddr;
    }

    /**
     * @return Returns the clientAscpPort.
     */
    public String getClientAscpPort() {

        return this.clientAscpPort;
    }

    /**
     * @return Returns the code.
     */
    public String getCode() {

        return this.code;
    }

    /**
     * @return Returns the command.
     */
    public String getCommand() {

        return this.command;
    }

    /**
     * @return Returns the commandId.
     */
    public String getCommandId() {

        return this.commandId;
    }

    /**
     * @return Returns the cookie.
     */
    public String getCookie() {

        return this.cookie;
    }

    /**
     * @return Returns the delay.
     */
    public String getDelay() {

        return this.delay;
    }

    /**
     * @return Returns the description.
     */
    public String getDescription() {

        return this.description;
    }

    /**
     * @return Returns the destination.
     */
    public String getDestination() {

        return this.destination;
    }

    /**
     * @return Returns the destinationPort.
     */
    public String getDestinationPort() {

        return this.destinationPort;
    }

    /**
     * @return Returns the dirCreatesAttempted.
     */
    public String getDirCreatesAttempted() {

        return this.dirCreatesAttempted;
    }

    /**
     * @return Returns the dirCreatesFailed.
     */
    public String getDirCreatesFailed() {

        return this.dirCreatesFailed;
    }

    /**
     * @return Returns the dirCreatesPassed.
     */
    public String getDirCreatesPassed() {

        return this.dirCreatesPassed;
    }

    /**
     * @return Returns the direction.
     */
    public String getDirection() {

        return this.direction;
    }

    /**
     * @return Returns the dirScansCompleted.
     */
    public String getDirScansCompleted() {

        return this.dirScansCompleted;
    }

    /**
     * @return Returns the diskInfo.
     */
    public String getDiskInfo() {

        return this.diskInfo;
    }

    /**
     * @return Returns the elapsed.
     */
    public String getElapsed() {

        return this.elapsed;
    }

    public String getElapsedUsec() {

        return this.elapsedUsec;
    }

    /**
     * @return Returns the encryption.
     */
    public String getEncryption() {

        return this.encryption;
    }

    /**
     * @return Returns the file.
     */
    public String getFile() {

        return this.file;
    }

    /**
     * @return Returns the fileBytes.
     */
    public String getFileBytes() {

        return this.fileBytes;
    }

    /**
     * @return Returns the fileScansCompleted.
     */
    public String getFileScansCompleted() {

        return this.fileScansCompleted;
    }

    /**
     * @return Returns the host.
     */
    public String getHost() {

        return this.host;
    }

    /**
     * @return Returns the internalMessage.
     */
    public String getInternalMessage() {

        return this.internalMessage;
    }

    /**
     * @return Returns the localPort.
     */
    public String getLocalPort() {

        return this.localPort;
    }

    /**
     * @return Returns the loss.
     */
    public String getLoss() {

        return this.loss;
    }

    /**
     * @return Returns the manifestFile.
     */
    public String getManifestFile() {

        return this.manifestFile;
    }

    /**
     * @return Returns the minRate.
     */
    public String getMinRate() {

        return this.minRate;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {

        return this.name;
    }

    /**
     * @return the operation
     */
    public String getOperation() {

        return this.operation;
    }

    /**
     * @return Returns the password.
     */
    public String getPassword() {

        return this.password;
    }

    /**
     * @return Returns the pathScansAttempted.
     */
    public String getPathScansAttempted() {

        return this.pathScansAttempted;
    }

    /**
     * @return Returns the pathScansExcluded.
     */
    public String getPathScansExcluded() {

        return this.pathScansExcluded;
    }

    /**
     * @return Returns the pathScansFailed.
     */
    public String getPathScansFailed() {

        return this.pathScansFailed;
    }

    /**
     * @return Returns the pathScansIrregular.
     */
    public String getPathScansIrregular() {

        return this.pathScansIrregular;
    }

    /**
     * @return Returns the pmtu.
     */
    public String getPmtu() {

        return this.pmtu;
    }

    /**
     * @return Returns the policy.
     */
    public String getPolicy() {

        return this.policy;
    }

    /**
     * @return Returns the port.
     */
    public String getPort() {

        return this.port;
    }

    /**
     * @return the preXferSourceBytes
     */
    public String getPreXferSourceBytes() {

        return this.preXferSourceBytes;
    }

    /**
     * @return Returns the preXferSourceDirs.
     */
    public String getPreXferSourceDirs() {

        return this.preXferSourceDirs;
    }

    /**
     * @return Returns the preXferSourceFileCount.
     */
    public String getPreXferSourceFileCount() {

        return this.preXferSourceFileCount;
    }

    /**
     * @return the preXferSourceSpecialFileCount
     */
    public String getPreXferSourceSpecialFileCount() {

        return this.preXferSourceSpecialFileCount;
    }

    /**
     * @return the priority
     */
    public String getPriority() {

        return this.priority;
    }

    /**
     * @return Returns the progress.
     */
    public String getProgress() {

        return this.progress;
    }

    /**
     * @return Returns the query.
     */
    public String getQuery() {

        return this.query;
    }

    /**
     * @return Returns the queryResponse.
     */
    public String getQueryResponse() {

        return this.queryResponse;
    }

    /**
     * @return Returns the rate.
     */
    public String getRate() {

        return this.rate;
    }

    public String getRateInfo() {

        return this.rateInfo;
    }

    /**
     * @return Returns the remaining.
     */
    public String getRemaining() {

        return this.remaining;
    }

    /**
     * @return Returns the remote.
     */
    public String getRemote() {

        return this.remote;
    }

    /**
     * @return Returns the remotePort.
     */
    public String getRemotePort() {

        return this.remotePort;
    }

    public String getResumeCheck() {

        return this.resumeCheck;
    }

    /**
     * @return Returns the retryTimeoutS.
     */
    public String getRetryTimeoutS() {

        return this.retryTimeoutS;
    }

    public String getRexInfo() {

        return this.rexInfo;
    }

    /**
     * @return Returns the schedulingPolicy.
     */
    public String getSchedulingPolicy() {

        return this.schedulingPolicy;
    }

    /**
     * @return Returns the serverAppAddr.
     */
    public String getServerAppAddr() {

        return this.serverAppAddr;
    }

    /**
     * @return Returns the serverAppPort.
     */
    public String getServerAppPort() {

        return this.serverAppPort;
    }

    /**
     * @return Returns the serverAscpAddr.
     */
    public String getServerAscpAddr() {

        return this.serverAscpAddr;
    }

    /**
     * @return Returns the serverAscpPort.
     */
    public String getServerAscpPort() {

        return this.serverAscpPort;
    }

    /**
     * @return Returns the serviceLevel.
     */
    public String getServiceLevel() {

        return this.serviceLevel;
    }

    /**
     * @return Returns the sessionId.
     */
    public String getSessionId() {

        return this.sessionId;
    }

    /**
     * @return Returns the size.
     */
    public String getSize() {

        return this.size;
    }

    public SocketChannel getSocketChannel() {

        return this.socketChannel;
    }

    public String getSource() {

        return this.source;
    }

    /**
     * @return Returns the sourcePort.
     */
    public String getSourcePort() {

        return this.sourcePort;
    }

    public String getStartByte() {

        return this.startByte;
    }

    /**
     * @return Returns the tcpPort.
     */
    public String getTcpPort() {

        return this.tcpPort;
    }

    /**
     * @return Returns the token.
     */
    public String getToken() {

        return this.token;
    }

    /**
     * @return the transferBytes
     */
    public String getTransferBytes() {

        return this.transferBytes;
    }

    public String getTransfersAttempted() {

        return this.transfersAttempted;
    }

    public String getTransfersFailed() {

        return this.transfersFailed;
    }

    public String getTransfersPassed() {

        return this.transfersPassed;
    }

    public String getTransfersSkipped() {

        return this.transfersSkipped;
    }

    /**
     * @return Returns the type.
     */
    public Type getType() {

        return this.type;
    }

    /**
     * @return Returns the udpPort.
     */
    public String getUdpPort() {

        return this.udpPort;
    }

    public String getUser() {

        return this.user;
    }

    public String getUserStr() {

        return this.userStr;
    }

    /**
     * @return Returns the version.
     */
    public Version getVersion() {

        return this.version;
    }

    public String getWritten() {

        return this.written;
    }

    /**
     * Feeds one received line into this message. Returns true only at end of message, on a null or
     * blank line. Every other line returns false so the caller keeps reading. While version is
     * null, the first non-blank line is taken as the version handshake rather than as a property.
     */
    boolean processLine(final String line) {

        if (line == null || line.trim().length() == 0) {
            return true; // interpreted as terminators to messages - EOM
        }
        // An unrecognised version is logged and version stays null, so the next line is tried as a
        // handshake again.
        if (this.version == null) { // handshake phase, set the version
            if (Version.fromString(line) == Version.FASP1) {
                this.version = Version.FASP1;
            } else if (Version.fromString(line) == Version.FASP2) {
                this.version = Version.FASP2;
            } else {
                LOGGER.error("fasp version not recognized: " + line);
            }

            return false;
        }
        // A line whose key matches no Property is logged and skipped. It does not end the message.
        Property property = null;
        // Surrounding spaces are trimmed before matching, so "  Rate: 10" is still recognised.
        final String trimmedLine = line.trim();
        for (final Property candidate : Property.values()) {
            if (trimmedLine.startsWith(candidate.prefix)) {
                property = candidate;
                break;
            }
        }

        if (property == null) {
            LOGGER.warn("Management message field not recognized: " + trimmedLine);
            return false;
        }
        if (property == Property.TYPE) {
            // Assigned directly because setField would try to store a String into the Type field
            // and fail. An unknown value becomes NOP.
            this.type = Type.fromString(trimmedLine.substring(property.prefix.length()).trim());
            return false;
        }
        // Differs from the general path only by the debug log; the value is stored the same way.
        if (property == Property.COMMAND) {
            final String command = trimmedLine.substring(property.prefix.length()).trim();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Command received: " + command);
            }
            setField(property, trimmedLine);
            return false;
        }

        setField(property, trimmedLine);

        return false;
    }

    /**
     * @param policy
     * The policy whose management value becomes the adaptive setting.
     */
    public void setAdaptive(final Policy policy) {

        // Replaces any adaptive value set earlier, including one read by processLine.
        this.adaptive = policy.mgmtValue;
    }

    /**
     * @param adaptive
     * The adaptive to set.
     */
    public void setAdaptive(final String adaptive) {

        this.adaptive = adaptive;
    }

    /**
     * @param code
     * The code to set.
     */
    public void setCode(final String code) {

        this.code = code;
    }

    /**
     * @param description
     * The description to set.
     */
    public void setDescription(final String description) {

        this.description = description;
    }

    /**
     * @param destination
     * The destination to set.
     */
    public void setDestination(final String destination) {

        this.destination = destination;
    }

    /**
     * Stores the text after the prefix, trimmed, so "Rate:  100 " becomes "100" and a bare "Rate:"
     * becomes "". A repeated key overwrites the earlier value. On any failure, including a null
     * field, the stack trace goes to standard output and the field keeps its previous value.
     */
    private void setField(final Property property, final String line) {

        try {
            final String value = line.substring(property.prefix.length()).trim();
            property.field.set(this, value);
        } catch (final Exception e) {
            System.out.println("Property" + property);
            e.printStackTrace();
        }
    }

    public void setFileBytes(final String fileBytes) {

        this.fileBytes = fileBytes;
    }

    public void setInternalMessage(final String internalMessage) {

        this.internalMessage = internalMessage;
    }

    /**
     * @param value
     * The minRate to set.
     */
    public void setMinRate(final int value) {

        // Stored as decimal text, e.g. 1000 becomes "1000".
        this.minRate = "" + value;
    }

    /**
     * @param minRate
     * The minRate to set.
     */
    public void setMinRate(final String minRate) {

        this.minRate = minRate;
    }

    /**
     * @param password
     * The password to set.
     */
    public void setPassword(final String password) {

        this.password = password;
    }

    /**
     * @param query
     * The query to set.
     */
    public void setQuery(final String query) {

        this.query = query;
    }

    /**
     * @param queryResponse
     * The queryResponse to set.
     */
    public void setQueryResponse(final String queryResponse) {

        this.queryResponse = queryResponse;
    }

    /**
     * @param value
     * The rate to set.
     */
    public void setRate(final int value) {

        // Stored as decimal text, e.g. 45000 becomes "45000", the same form processLine would read
        // from "Rate: 45000".
        this.rate = "" + value;
    }

    /**
     * @param rate
     * The rate to set.
     */
    public void setRate(final String rate) {

        this.rate = rate;
    }

    /**
     * @param sessionId
     * The sessionId to set.
     */
    public void setSessionId(final String sessionId) {

        this.sessionId = sessionId;
    }

    public void setSocketChannel(final SocketChannel socketChannel) {

        this.socketChannel = socketChannel;
    }

    /**
     * @param source
     * The source to set.
     */
    public void setSource(final String source) {

        this.source = source;
    }

    /**
     * @param token
     * The token to set.
     */
    public void setToken(final String token) {

        this.token = token;
    }

    /**
     * @param type
     * The type to set.
     */
    public void setType(final Type type) {

        this.type = type;
    }

    /**
     * @param operation
     * the operation to set.
     */
    public void setOperation(final String operation) {

        this.operation = operation;
    }

    /**
     * @param version
     * The version to set.
     */
    public void setVersion(final Version version) {

        this.version = version;
    }

    /**
     * One "Prefix value | " entry per non-empty property, in enum order. Empty strings are left
     * out. A reflection failure is logged and only that property is skipped.
     */
    @Override
    public String toString() {

        final StringBuffer sb = new StringBuffer();
        sb.append("FaspMessage: ");
        for (final Property p : Property.values()) {
            try {
                final Object o = p.field.get(this);
                if (o != null) {
                    String val = o.toString();
                    if (val == null) {
                        LOGGER.error("field " + p.field + " value cannot be converted tos string");
                        val = "???";
                    }
                    if (val.length() > 0) {
                        sb.append(p.prefix + " " + p.field.get(this) + " | ");
                    }
                }
            } catch (final Exception e) {
                LOGGER.error(e.getLocalizedMessage(), e);
            }
        }
        return sb.toString();
    }

    /**
     * Sends this message as text. First comes faspVersion's mgmtId line, then "Prefix value" for each
     * non-empty property in enum order, then a blank line that processLine treats as end of
     * message. With type STATS and rate "100", the lines after the version line are "Rate: 100",
     * "Type: STATS" and an empty line. Values are trimmed before sending, and a value of only
     * spaces is not sent.
     */
    void write(final SocketChannel channel, final ByteBuffer buffer, final Version faspVersion) throws IOException {

        final StringBuffer sb = new StringBuffer();
        sb.append(faspVersion.mgmtId).append('\n');

        for (final Property p : Property.values()) {
            Object o;
            try {
                o = p.field.get(this);
            } catch (final IllegalAccessException e) {
                LOGGER.error(e.getLocalizedMessage(), e);
                // An Error is raised here instead of a checked exception. It happens before
                // anything is written, so no partial message reaches the channel.
                throw new Error("Bad code in FaspMessage!");
            }
            if (o != null && o.toString().trim().length() > 0) {
                sb.append(p.prefix).append(" ").append(o.toString().trim()).append('\n');
            }
        }

        sb.append('\n'); // end of message
        // Encoded as UTF-8, so expected counts bytes, not characters. A non-ASCII value is longer
        // in bytes than in characters.
        final ByteBuffer bytes = ByteBuffer.wrap(sb.toString().getBytes("UTF-8"));

        int count = 0;
        final int expected = bytes.remaining();
        // SocketChannel.write may send fewer bytes than remain, or none in non-blocking mode, so
        // the call repeats until every byte is out. An IOException is logged and rethrown, and
        // part of the message may already have been sent.
        while (count != expected) {
            try {
                count += channel.write(bytes);
            } catch (final IOException e) {
                LOGGER.error("Error sending message to channel " + channel);
                throw e;
            }
        }
    }
}
