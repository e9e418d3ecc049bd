package com.valrinex.faspmanager;

/**
 * <p>
 * Defines what happens to a destination file that already exists.
 * </p>
 * 
 */
public enum Overwrite {

    /**
     * The destination file is always replaced.
     */
    ALWAYS("Always", "always"),
    /**
     * The destination file is replaced when it differs from the source. This is the default.
     */
    DIFFERENT("If different", "diff"),
    /**
     * The destination file is never replaced.
     */
    NEVER("Never", "never"),
    /**
     * The destination file is replaced when it is older than the source.
     */
    OLDER("If older", "older");

    /**
     * DIFFERENT is the default, so by default only destination files that differ from the source
     * are replaced.
     */
    public static final Overwrite DEFAULT = DIFFERENT;

    final String commandLineValue;

    private final String description;

    Overwrite(String desc, String cValue) {
        description = desc;
        commandLineValue = cValue;
    }

    /**
     * @return the Overwrite option to ascp
     */
    String getCommandLineOption() {
        // The value sent to ascp differs from the constant's name, as with DIFFERENT giving
        // "Overwrite=diff", so the two are kept apart.
        return "Overwrite=" + commandLineValue;
    }

    @Override
    public String toString() {
        return description;
    }
}
