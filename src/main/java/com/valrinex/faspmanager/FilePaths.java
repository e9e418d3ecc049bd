package com.valrinex.faspmanager;

import java.io.Serializable;
import java.util.Vector;

/**
 * The source file paths of a fasp transfer.
 * 
 */
class FilePaths implements Serializable {

    /**
     * Keep this value fixed so that instances serialized earlier still deserialize.
     */
    private static final long serialVersionUID = -3482280078030106412L;

    /**
     * The list of file paths, as a vector.
     */
    Vector<String> paths = new Vector<>();

    /**
     * Order and duplicates are kept exactly as added.
     */
    void addPath(final String path) {

        this.paths.add(path);
    }

    /**
     * @return The corresponding command.
     */
    String[] buildCommand() {

        // Returns a new array in insertion order. Changing the array does not affect paths.
        final String[] strings = new String[this.paths.size()];

        int i = 0;
        for (final String path : this.paths) {
            strings[i++] = path;
        }

        return strings;
    }

    void clear() {

        this.paths.clear();
    }

    /**
     * @return Returns the paths.
     */
    Vector<String> getPaths() {

        // Returns the live vector, so changes made through it show up in later buildCommand calls.
        return this.paths;
    }
}
