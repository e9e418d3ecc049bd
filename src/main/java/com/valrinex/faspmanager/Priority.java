/*
 * Maps each transfer priority to a management value and a command line value, parsing management
 * strings back into constants and building the matching flag.
 */
package com.valrinex.faspmanager;

/**
 * <p>
 * Indicates the priority to be used in relation to other transfers.
 * </p>
 * 
 * 
 */
enum Priority {

    HIGH("High", 1, 1), NORMAL("Normal", 2, 2);

    public static final Priority DEFAULT = NORMAL;

    static Priority fromMgmtValue(String v) {
        for (Priority p : values()) {
            // The int is turned into text before comparing, so "1" matches HIGH; an unknown value
            // fails the assert when assertions are on and otherwise yields NORMAL.
            if ((p.mgmtValue + "").equals(v)) {
                return p;
            }
        }
        assert false : v;
        return DEFAULT;
    }

    final int commandLineValue;

    private final String description;

    final int mgmtValue;

    Priority(String desc, int mValue, int cValue) {
        description = desc;
        mgmtValue = mValue;
        commandLineValue = cValue;
    }

    String getCommandLineOption() {
        // For example, HIGH gives "-U1".
        return "-U" + commandLineValue;
    }

    @Override
    public String toString() {
        return description;
    }
}
