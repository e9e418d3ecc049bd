package com.valrinex.faspmanager;

/**
 * <p>
 * Represents the bandwidth policy of a transfer.
 * </p>
 * <p>
 * Each policy has an associated management value and command line representation.
 * </p>
 * 
 * 
 */
public enum Policy {

    FAIR("Fair", "Adaptive", "-Q"), 
    /**
     * FIXED has no command-line flag. FAIR and HIGH share the management value "Adaptive", so
     * fromMgmtValue("Adaptive") always returns FAIR.
     */
    FIXED("Fixed", "Fixed", ""), 
    HIGH("High", "Adaptive", "-Q"), 
    LOW("Low", "Trickle", "-QQ");

    public static final Policy DEFAULT = FAIR;

    static Policy fromMgmtValue(String v) {
        for (Policy p : values()) {
            if (p.mgmtValue.equals(v)) {
                return p;
            }
        }
        // An unknown value trips the assertion when assertions are enabled; otherwise DEFAULT is
        // returned.
        assert false : v;
        return DEFAULT;
    }

    private final String description;
    final String commandLineOption;

    final String mgmtValue;

    Policy(String desc, String mgmtValue, String cmdLine) {
        description = desc;
        this.mgmtValue = mgmtValue;
        commandLineOption = cmdLine;
    }

    @Override
    public String toString() {
        return description;
    }
}
