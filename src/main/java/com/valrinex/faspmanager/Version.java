/*
 * Names the FASP protocol versions. Each has a version string, which toString returns, and a
 * management identifier.
 */
package com.valrinex.faspmanager;

/**
 * FASP protocol version.
 */
public enum Version {
    FASP1("1", "FASPMGR 1"), FASP2("2", "FASPMGR 2");

    public static final Version DEFAULT = FASP2;

    /**
     * Matches the trimmed text against either identifier, so "2" or "FASPMGR 2" gives FASP2.
     * Unknown text fails the assertion when assertions are enabled; otherwise it returns DEFAULT.
     */
    static Version fromString(String version) {
        version = version.trim();

        for (Version attempt : Version.values()) {
            if (attempt.version.equals(version) || attempt.mgmtId.equals(version)) {
                return attempt;
            }
        }
        assert (false) : version;
        return DEFAULT;
    }

    String mgmtId; // alternative textual identifier associated with FASP
                   // version.
    String version; // FASP version textual identifier.

    Version(String version, String mgmtId) {
        this.version = version;
        this.mgmtId = mgmtId;
    }



    /** {@inheritDoc} */
    @Override
    public String toString() {
        return version;
    }
}
