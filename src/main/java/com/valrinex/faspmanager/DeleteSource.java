package com.valrinex.faspmanager;

/**
 * <p>
 * Defines which source files are removed once they are transferred.
 * </p>
 * 
 */
public enum DeleteSource {

    /**
     * No source file is removed. This is the default.
     */
    OFF("Off", ""),
    /**
     * Each source file is removed once it is transferred.
     */
    FILES("Remove files", "RemoveAfterTransfer=yes"),
    /**
     * Each source file is removed once it is transferred, and so are the source directories left empty.
     */
    FILES_AND_DIRECTORIES("Remove files and empty directories", "RemoveAfterTransfer=yes,RemoveEmptyDirectories=yes");

    public static final DeleteSource DEFAULT = OFF;

    /**
     * This holds the whole option text, which is empty for OFF; FILES_AND_DIRECTORIES joins two
     * settings with a comma.
     */
    final String commandLineOption;

    private final String description;

    /**
     * The label comes first and the ascp option text second.
     */
    DeleteSource(String desc, String cmdLine) {
        description = desc;
        commandLineOption = cmdLine;
    }

    @Override
    public String toString() {
        return description;
    }
}
