package com.valrinex.faspmanager;

/**
 * <p>
 * Defines how symbolic links among the sources are transferred.
 * </p>
 * 
 */
public enum SymLinkPolicy {

    /**
     * No option is given, and ascp applies its own policy. This is the default.
     */
    DEFAULT("Default", ""),
    /**
     * The link is followed, and the file or directory it points to is transferred.
     */
    FOLLOW("Follow", "follow"),
    /**
     * The link itself is copied.
     */
    COPY("Copy", "copy"),
    /**
     * The link is skipped.
     */
    SKIP("Skip", "skip");

    /**
     * This is empty for DEFAULT, which sends no link option and leaves ascp's own policy in force;
     * otherwise it is the bare value, such as "follow".
     */
    final String commandLineOption;

    private final String description;

    SymLinkPolicy(String desc, String cmdLine) {
        description = desc;
        commandLineOption = cmdLine;
    }

    @Override
    public String toString() {
        return description;
    }
}
