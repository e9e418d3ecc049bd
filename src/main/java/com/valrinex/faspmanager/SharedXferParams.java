package com.valrinex.faspmanager;

import solrafen.frameworks.util.Constants;

import java.io.Serializable;

/**
 * Parameters common to transfers and file lists.
 */
abstract class SharedXferParams implements Serializable {

    private static final long serialVersionUID = -8828542961012116354L;

    /**
     * When set, the rates are also passed as percentages and capacity detection (-wf) is requested.
     */
    @Deprecated
    public boolean autoDetectCapacity = false;

    /**
     * A user-defined cookie string.
     */
    public String cookie = "";
    public int datagramSize = 0; // 0 -> the parameter is left out of the command
                                 // line.
    /**
     * Determine if data being transferred is encrypted.
     */
    public Encryption encryption = Encryption.DEFAULT;
    public Version faspVersion = Version.FASP2;
    public Manifest generateManifest = Manifest.DEFAULT;

    /**
     * A transfer license key, in the form of a string.
     */
    public String license = null;
    /**
     * Local log directory, passed with -L.  Left out of the command line when empty.
     */
    public String localLogDir = "";
    /**
     * The directory of the manifest file to be generated, if generateManifest is used.
     */

    public String manifestDirectory = "";
    /**
     * A minimum speed in kilobits per second.
     */

    public int minimumRateKbps = 0;
    public int minimumRatePercent = 0;
    public Policy policy = Policy.DEFAULT;
    public String remoteLogDir = "";
    public int retryTimeoutS = 0;
    public int targetRateKbps = 10000; // desired speed in kilobits per second.
    public int targetRatePercent = 100;
    public int tcpPort = 22;

    /**
     * This String token is used to support token-based authentication.
     */
    public String token = "";
    public int udpPort = 33001;
    protected String validationError = null;

    /**
     * Builds the shared part of the ascp argument list. The 52-slot scratch array is only trimmed
     * to the used count at the end, so adding options here must keep the total within 52.
     * upload is not read here.
     */
    String[] buildCommand(boolean upload) {
        int count = 0;
        String[] intermediate = new String[52];
        // The kbps target rate always comes first. With autoDetectCapacity a second -l in percent
        // follows, e.g. "-l10000" then "-l100p".
        intermediate[count++] = "-l" + targetRateKbps;

        // FIXED policy sends no minimum rate, matching validate, which skips the min/target
        // comparison for FIXED.
        if (policy != Policy.FIXED) {
            intermediate[count++] = "-m" + minimumRateKbps;
        }

        if (autoDetectCapacity) {
            intermediate[count++] = "-l" + targetRatePercent + "p";
            if (policy != Policy.FIXED) {
                intermediate[count++] = "-m" + minimumRatePercent + "p";
            }
            intermediate[count++] = "-wf";
        }
        if (datagramSize != 0) {
            intermediate[count++] = "-Z" + datagramSize;
        }

        // Only NONE adds an encryption flag. Any other value leaves the command line unchanged.
        if (encryption == Encryption.NONE) {
            intermediate[count++] = encryption.commandLineOption;
        }

        // localLogDir and remoteLogDir must not be null, because length() is called on them. An
        // empty string means the option is left out.
        if (localLogDir.length() != 0) {
            intermediate[count++] = "-L";
            intermediate[count++] = localLogDir;
        }

        if (policy != Policy.FIXED) {
            intermediate[count++] = policy.commandLineOption;
        }

        // HIGH policy adds -U1 after the policy option itself.
        if (policy == Policy.HIGH) {
            intermediate[count++] = "-U1";
        }

        if (remoteLogDir.length() != 0) {
            intermediate[count++] = "-R";
            intermediate[count++] = remoteLogDir;
        }

        // Ports are always sent, even at their defaults of 22 and 33001.
        intermediate[count++] = "-P" + tcpPort;
        intermediate[count++] = "-O" + udpPort;

        String[] result = new String[count];
        System.arraycopy(intermediate, 0, result, 0, count);

        return result;
    }

    /**
     * Builds the comma-separated value for the -O style option string. RetryTimeout is always
     * first, so the result never starts with a comma.
     */
    String buildOOptionString() {
        StringBuilder result = new StringBuilder();

        result.append("RetryTimeout=" + retryTimeoutS);
        if (generateManifest != Manifest.NONE) {
            result.append("," + generateManifest.getCommandLineOption(manifestDirectory));
        }

        return result.toString();
    }

    Version getVersion() {
        return faspVersion;
    }

    /**
     * Checks run in order and stop at the first failure. Only that one message is kept in
     * validationError, which is cleared on each call. Zero passes the "must be positive" checks.
     */
    boolean validate() {
        validationError = null;
        if (datagramSize < 0) {
            validationError = "Invalid datagramSize value " + datagramSize + ".  datagramSize must be positive.";
        } else if (minimumRateKbps < 0) {
            validationError = "Invalid minimumRate value " + minimumRateKbps + ".  minimumRate must be positive.";
        } else if (targetRateKbps < 0) {
            validationError = "Invalid targetRate value " + targetRateKbps + ".  targetRate must be positive.";
        } else if (targetRateKbps < minimumRateKbps && policy != Policy.FIXED) {
            validationError = "minimumRate (" + minimumRateKbps + ") must be less than targetRate (" + targetRateKbps + ").";
        } else if (minimumRatePercent < 0 || minimumRatePercent > 100) {
            validationError = "Invalid minimumRateAsPercent value " + minimumRatePercent + ".  minimumRateAsPercent must be between 0 and 100.";
        } else if (targetRatePercent < 0 || targetRatePercent > 100) {
            validationError = "Invalid targetRateAsPercent value " + targetRatePercent + ".  targetRateAsPercent must be between 0 and 100.";
        } else if (targetRatePercent < minimumRatePercent && policy != Policy.FIXED) {
            validationError = "minimumRateAsPercent (" + minimumRatePercent + ") must be less " + "than targetRateAsPercent (" + targetRatePercent + ").";
        } else if (tcpPort < 1 || tcpPort > Constants.PORT_MAX) {
            validationError = "Invalid tcpPort value " + tcpPort + ".  tcpPort must be between 1 and 65535.";
        } else if (udpPort < 1 || udpPort > Constants.PORT_MAX) {
            validationError = "Invalid udpPort value " + udpPort + ".  udpPort must be between 1 and 65535.";
        } else if (retryTimeoutS < 0) {
            validationError = "Invalid retryTimeoutS value " + retryTimeoutS + ".  retryTimeoutS must be positive.";
        }

        if (validationError != null) {
            return false;
        }

        return true;
    }
}
