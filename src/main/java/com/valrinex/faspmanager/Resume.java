package com.valrinex.faspmanager;

/**
 * <p>
 * Transfer resume policies can be used to automatically resume only incomplete or interrupted transfers and re-transfer
 * only new files.
 * </p>
 * <p>
 * The order of transfer resume classes from least thorough to most is:
 * </p>
 * <ol start="0">
 * <li><em>None</em> If a file with the same name already exists at the destination, that file will be replaced.</li>
 * <li><em>File attributes</em> If a file with the same name, size, and modification date already exists at the
 * destination, that file will not be replaced.</li>
 * <li><em>Sparse checksums</em> If a file with the same name, size, and sparse checksum already exists at the
 * destination, that file will not be replaced.</li>
 * <li><em>Full checksums</em> If a file with the same name, size, and checksum already exists at the destination,
 * that full file will not be replaced.</li>
 * </ol>
 * 
 * 
 */
public enum Resume {

    /**
     * The numbers after -k follow the order given in the class comment, from 0 (None) to 3 (Full
     * checksums).
     */
    FILE_ATTRIBUTES("Compare file attributes", "FileAttributes", "1"), 
    FULL_CHECKSUM("Compare full file checksums", "FullChecksum", "3"), 
    OFF("None", "Off", "0"), 
    SPARSE_CHECKSUM("Compare sparse file checksums", "SparseChecksum", "2");

    public static final Resume DEFAULT = SPARSE_CHECKSUM;

    static Resume fromMgmtValue(String v) {
        for (Resume r : values()) {
            if (r.mgmtValue.equals(v)) {
                return r;
            }
        }
        // An unknown value trips the assertion when assertions are enabled; otherwise
        // SPARSE_CHECKSUM is returned.
        assert false : v;
        return DEFAULT;
    }

    final String commandLineValue;

    private final String description;

    final String mgmtValue;

    Resume(String desc, String mgmtValue, String cValue) {
        description = desc;
        this.mgmtValue = mgmtValue;
        commandLineValue = cValue;
    }
    
    String getCommandLineOption() {
        // OFF adds no option, so ascp's own default applies rather than an explicit -k0.
        if (this == OFF) {
            return "";
        }
        return "-k" + commandLineValue;
    }

    @Override
    public String toString() {
        return description;
    }
}
