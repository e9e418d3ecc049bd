package com.valrinex.faspmanager;

import java.util.List;

/**
 * <p>
 * Representation of a local location.
 * </p>
 * 
 */
public final class LocalLocation extends FileTransferLocation {

    private static final long serialVersionUID = 2562510470308129933L;

    /**
     * Package-visible so that classes in this package can reach the paths directly.
     */
    FilePaths filePaths = new FilePaths();
    
    /* (non-Javadoc)
     * @see com.valrinex.faspmanager.FileTransferLocation#addPath(java.lang.String)
     */
    @Override
    public void addPath(String path) {
        // Null or blank paths are silently ignored; the others are stored trimmed.
        if (path != null && path.trim().length() > 0) {
            filePaths.addPath(path.trim());
        }
    }

    /**
     * @return the local file paths as an array of strings, as expected by the ascp binary in the argument list
     */
    @Override
    String[] buildCommand() {
        String[] paths = filePaths.buildCommand();
        // With no paths the result is an empty array, so no local argument is added to the
        // command.
        return paths.length < 1 ? new String[] {} : paths;
    }
    
    /* (non-Javadoc)
     * @see com.valrinex.faspmanager.FileTransferLocation#clearPaths()
     */
    @Override
    public void clearPaths() {
        filePaths.clear();
    }

    /* (non-Javadoc)
     * @see com.valrinex.faspmanager.FileTransferLocation#getPaths()
     */
    @Override
    public List<String> getPaths() {
        return filePaths.getPaths();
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
}
