package com.valrinex.faspmanager;

import java.io.Serializable;
import java.util.List;

/**
 * <p>
 * One end of a transfer: the base of {@link LocalLocation} and {@link RemoteLocation}.
 * </p>
 * 
 */
public abstract class FileTransferLocation implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized locations readable across builds while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = -1934672183520711850L;

    /**
     * Adds a path to this location; null or blank paths are ignored.
     * 
     * @param path the path to add
     */
    public abstract void addPath(String path);

    /**
     * @return the arguments for this location, as expected by the ascp binary in the argument list
     */
    abstract String[] buildCommand();

    /**
     * Removes all the paths of this location.
     */
    public abstract void clearPaths();

    /**
     * @return the paths of this location
     */
    public abstract List<String> getPaths();

    /**
     * Checks the location's own parameters; a location without rules of its own passes.
     * 
     * @throws ValidationException
     *             if a parameter is invalid
     */
    void validate() throws ValidationException {
    }
}
