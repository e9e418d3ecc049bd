package com.valrinex.faspmanager;

import solrafen.frameworks.util.FileUtils;

/**
 * <p>
 * Defines the type of transfer manifest to be created, if any.
 * </p>
 * <p>
 * A manifest is a record of the transferred files. See the {@link FileInfo} and {@link SessionStats} classes for more
 * information.
 * </p>
 * 
 * 
 */
public enum Manifest {

    /**
     * No manifest will be created. This is the default.
     */
    NONE("None", "none"), // 
    /**
     * A text manifest will be created.
     */
    TEXT("Text", "text");

    /**
     * Used when no manifest type is chosen.
     */
    public static final Manifest DEFAULT = NONE;

    final String commandLineValue;

    private final String description;

    Manifest(String desc, String cValue) {
        description = desc;
        commandLineValue = cValue;
    }

    /**
     * Returns the command line option
     * 
     * @param directoryPath
     *            the directory path where manifests should be stored (only used if value is not NONE value)
     * @return the FileManifest and FileManifestPath options to ascp
     */
    String getCommandLineOption(String directoryPath) {
        // NONE adds no manifest option at all, and the directory is ignored.
        if (this == NONE) {
            return "";
        }
        String manifestArg = "FileManifest=" + commandLineValue;
        if (directoryPath != null && directoryPath.length() > 0) {
            // The path is converted to Unix form. A null or empty directory leaves out
            // FileManifestPath.
            manifestArg += ",FileManifestPath=" + FileUtils.toUnixPath(directoryPath);
        }
        return manifestArg;
    }

    @Override
    public String toString() {
        return description;
    }
}
