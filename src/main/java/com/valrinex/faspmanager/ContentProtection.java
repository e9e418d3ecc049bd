package com.valrinex.faspmanager;

/**
 * <p>
 * Encryption at rest of the transferred files: uploads may encrypt, downloads may decrypt. The password goes to
 * ascp in {@link XferParams#contentProtectionPass}.
 * </p>
 * 
 */
public enum ContentProtection {

    /**
     * Files are stored as they are sent. This is the default.
     */
    OFF("Off", ""),
    /**
     * Uploaded files are encrypted on the destination.
     */
    ENCRYPT("Encrypt", "encrypt"),
    /**
     * Downloaded files are decrypted on the destination.
     */
    DECRYPT("Decrypt", "decrypt");

    /**
     * OFF is the default, so files are stored as sent unless a caller asks otherwise.
     */
    public static final ContentProtection DEFAULT = OFF;

    final String commandLineValue;

    private final String description;

    /**
     * The first argument is the label that toString returns; the second is the value passed to
     * ascp.
     */
    ContentProtection(String desc, String cValue) {
        description = desc;
        commandLineValue = cValue;
    }

    /**
     * @return the FileCrypt option to ascp
     */
    String getCommandLineOption() {
        // OFF has an empty value, so it yields "FileCrypt=" with nothing after the sign; ENCRYPT
        // yields "FileCrypt=encrypt".
        return "FileCrypt=" + commandLineValue;
    }

    @Override
    public String toString() {
        return description;
    }
}
