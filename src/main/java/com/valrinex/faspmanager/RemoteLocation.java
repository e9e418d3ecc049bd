package com.valrinex.faspmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Representation of a remote fasp server location. The username and host params of the solrafen command line must be
 * specified here.
 * </p>
 * 
 * 
 */
public final class RemoteLocation extends FileTransferLocation {

    private static final long serialVersionUID = -9150213633275476074L;

    String host;
    String identity;

    boolean isSshKeyAuth;

    String password;

    String user;
    
    // the added paths without the user and host prefix
    ArrayList<String> fileOnlyPaths = new ArrayList<>();
    
    FilePaths filePaths = new FilePaths();
    
    /**
     * Constructs a remote location with password authentication.
     * 
     * @param host
     *            the hostname or IP address (must not be null or empty)
     * @param user
     *            the remote user (must not be null or empty)
     * @param password
     *            the password of the remote user
     */
    public RemoteLocation(String host, String user, String password) {
        this.host = host;
        this.user = user;
        this.password = password;
        isSshKeyAuth = false;
        identity = "";
    }

    /**
     * Constructs a remote location with authentication by an ssh private key.
     * 
     * @param host
     *            the hostname or IP address (must not be null or empty)
     * @param user
     *            the remote user (must not be null or empty)
     * @param identity
     *            the absolute filepath to and filename of the ssh private key file
     * @param sshPrivateKeyPassword
     *            the password required to unlock the ssh private key (must not be null or empty)
     */
    public RemoteLocation(String host, String user, String identity, String sshPrivateKeyPassword) {
        this.host = host;
        this.user = user;
        this.identity = identity;
        this.password = sshPrivateKeyPassword;
        isSshKeyAuth = true;
    }

    /* (non-Javadoc)
     * @see com.valrinex.faspmanager.FileTransferLocation#addPath(java.lang.String)
     */
    @Override
    public void addPath(String path) {
        if (path != null && path.trim().length() > 0) {
            String filePath = path.trim();
            // Stored as "user@host:path" using the user and host at add time; a later setUser does
            // not change paths already added.
            filePaths.addPath(user + "@" + host + ":" + filePath);
            fileOnlyPaths.add(filePath);
        }
    }

    /**
     * @return the remote file paths as an array of strings, as expected by the ascp binary in the argument list
     */
    @Override
    String[] buildCommand() {
        String[] paths = filePaths.buildCommand();
        // With no paths the result is just "user@host", so the remote side still appears in the
        // command.
        return 
            paths.length < 1 
            ? new String[] {user + "@" + host} 
            : paths;
    }

    /* (non-Javadoc)
     * @see com.valrinex.faspmanager.FileTransferLocation#clearPaths()
     */
    @Override
    public void clearPaths() {
        filePaths.clear();
        fileOnlyPaths.clear();
    }
    
    public String getHost() {
        return host;
    }

    public String getIdentity() {
        return identity;
    }

    public String getPassword() {
        return password;
    }

    /**
     * <p>
     * Update the password.  
     * </p>
     * <p>
     * This method could be useful where a preexisting job configuration is kept serialized in a
     * storage medium and the password needs to supplied without changing any other aspect of the
     * job configuration.
     * </p>
     * 
     * @param password The new password.  This parameter must not be null or empty.
     */
    public void setPassword(String password){
        this.password = password;
    }

    /* (non-Javadoc)
     * @see com.valrinex.faspmanager.FileTransferLocation#getPaths()
     */
    @Override
    public List<String> getPaths() {
        // Returns the live internal list, so callers who change it also change the paths reported
        // here, without touching filePaths.
        return fileOnlyPaths;
    }

    public String getUser() {
        return user;
    }

    List<String> getUserHostPathStrings() {
        return filePaths.getPaths();
    }

    public boolean isSshKeyAuth() {
        return isSshKeyAuth;
    }

    /**
     * @return the command line without the command name (for debug purposes)
     */
    @Override
    public String toString() {
        String[] args = buildCommand();
        StringBuffer argBuffer = new StringBuffer();
        for (String arg : args) {
            argBuffer.append(arg).append(" ");
        }
        return argBuffer.toString().trim();
    }

    /**
     * The host and the user must not be null or empty.
     */
    @Override
    void validate() throws ValidationException {
        if (host == null || host.trim().length() == 0) {
            throw new ValidationException("The remote host must be specified.");
        }
        if (user == null || user.trim().length() == 0) {
            throw new ValidationException("The remote user must be specified.");
        }
    }

    /**
     * Sets the username
     */
    public void setUser(String user) {
        this.user = user;
    }
}
