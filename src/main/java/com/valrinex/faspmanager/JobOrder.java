package com.valrinex.faspmanager;

import solrafen.frameworks.util.ProcessCommandLengthException;
import solrafen.frameworks.util.ProcessUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * <p>
 * A job order represents a transaction where the source and destination of the transaction is one local and one
 * remote location. This class creates a wrapper around the source and destination, along with transfer parameters to
 * define the transaction.
 * </p>
 * 
 */
abstract class JobOrder implements Serializable {

    // sample user string used to check the command line length
    private static final String SAMPLE_USER_STR = UUID.randomUUID().toString();

    /**
     * Keeps the serialized form compatible with stored job orders; change it only when that
     * compatibility is meant to break.
     */
    private static final long serialVersionUID = 8770168926953715356L;

    private FileTransferLocation destination;
    private boolean isUpload;
    private FileTransferLocation source;
    // properties of how files are transferred
    private XferParams xferParams;

    /**
     * 
     * The constructor of the file transfer source and destination. If there is a fasp server, it should be
     * specified with a username and host. For advanced options, use the {@link XferParams} methods.
     * 
     * @param source
     *            the source location
     * @param destination
     *            the destination location
     * @param xferParams
     *            the transfer parameters to use for this transaction
     */
    public JobOrder(LocalLocation source,
            RemoteLocation destination, XferParams xferParams) {
        this.source = source;
        this.destination = destination;
        this.xferParams = xferParams;
        isUpload = true;
    }

    /**
     * 
     * The constructor of the file transfer source and destination. If there is a fasp server, it should be
     * specified with a username and host. For advanced options, use the {@link XferParams} methods.
     * 
     * @param source
     *            the source location
     * @param destination
     *            the destination location
     * @param xferParams
     *            the transfer parameters to use for this transaction
     */
    public JobOrder(RemoteLocation source,
            LocalLocation destination, XferParams xferParams) {
        this.source = source;
        this.destination = destination;
        this.xferParams = xferParams;
        isUpload = false;
    }

    /**
     * Argument order: ascp path, options, identity, then all sources, then the destination last.
     * validate() builds this same command to check its length.
     */
    String[] buildCommand(int mgmtPort, String userStr, boolean faspDebug) {
        List<String> command = new ArrayList<>();

        // first arg: fasp app
        command.add(Environment.getFasp2AscpPath());

        if (faspDebug) {
            // Added only when faspDebug is true; validate() passes false.
            command.add("-DD");
        }

        // mgmt-port
        command.add("-M" + mgmtPort);
        
        // user string
        if (userStr != null && userStr.length() > 0) {
            command.add("-u" + userStr);
        }

        // remove progress - the mgmt port will give us stats
        command.add("-q");

        // o params
        command.add(buildOptionString());

        // other params
        String[] otherArgs = xferParams.buildCommand(isUpload());
        for (String arg : otherArgs) {
            command.add(arg);
        }
        
        // identity
        RemoteLocation remote;
        if (source instanceof RemoteLocation) {
            remote = (RemoteLocation) source;
        } else {
            // Relies on validate() having ensured that one side is a RemoteLocation; otherwise
            // this cast fails.
            remote = (RemoteLocation) destination;
        }
        
        if (remote.getIdentity().length() != 0) {
            command.add("-i");
            command.add(remote.getIdentity());
        }

        // sources
        String[] sources = source.buildCommand();
        for (String s : sources) {
            command.add(s);
        }

        // destination
        String[] dests = destination.buildCommand();
        for (String d : dests) {
            command.add(d);
        }

        String[] cmdLine = new String[command.size()];
        return command.toArray(cmdLine);
    }

    /**
     * A persistent session adds a Mode and Keepalive suffix. For example, a download (remote
     * source) gives "-o<opts>,Mode=recv,Keepalive=yes".
     */
    private String buildOptionString() {
        String persistOptions = "";
        if (xferParams.persist) {
            persistOptions = ",Mode=";
            if (source instanceof RemoteLocation) {
                persistOptions += "recv";
            } else {
                persistOptions += "send";
            }
            persistOptions += ",Keepalive=yes";
        }
        return "-o" + xferParams.buildOOptionString() + persistOptions;
    }

    FileTransferLocation getClient() {
        return source instanceof RemoteLocation ? destination : source;
    }

    FileTransferLocation getDestination() {
        return destination;
    }

    RemoteLocation getServer() {
        return source instanceof RemoteLocation ? (RemoteLocation) source
                : (RemoteLocation) destination;
    }

    FileTransferLocation getSource() {
        return source;
    }

    XferParams getXferParams() {
        return xferParams;
    }

    boolean isUpload() {
        return isUpload;
    }

    void setDestination(FileTransferLocation destination) {
        this.destination = destination;
    }

    void setSource(FileTransferLocation source) {
        this.source = source;
    }

    protected void setXferParams(XferParams xferParams) {
        this.xferParams = xferParams;
    }

    /**
     * Checks that all the job's parameters are valid.
     * 
     * @throws ValidationException
     *             if invalid job parameters are encountered
     */
    void validate() throws ValidationException {
        // Compares exact classes, so one local and one remote location passes; any other
        // FileTransferLocation subclass also gets past this check.
        if ((source.getClass() == RemoteLocation.class && destination.getClass() == RemoteLocation.class) 
                || 
            (source.getClass() == LocalLocation.class && destination.getClass() == LocalLocation.class)) {
            throw new ValidationException(
                    "The source and destination locations must consist of one local location and one remote location.");
        }

        source.validate();
        destination.validate();

        if (!xferParams.validate()) {
            throw new ValidationException(xferParams.validationError);
        }

        if (xferParams.faspVersion == null) {
            throw new ValidationException("The faspVersion must be specified.");
        }

        // Builds a sample command with a dummy port and a random UUID as the user string, only so
        // that an over-long command line with too many paths is rejected before launch.
        try {
            ProcessUtils.commandStringFromArray(
                    this.buildCommand(10000, SAMPLE_USER_STR, false)).length();
        } catch (ProcessCommandLengthException e) {
            throw new ValidationException("Too many file paths. "
                    + e.getLocalizedMessage());
        }
    }
}
