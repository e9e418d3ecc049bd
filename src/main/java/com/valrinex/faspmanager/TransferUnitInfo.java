package com.valrinex.faspmanager;

import solrafen.frameworks.util.ConversionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State of a single transfer unit (a file or a chunk).
 */
class TransferUnitInfo {

    private static Logger LOGGER = LoggerFactory.getLogger(TransferUnitInfo.class);

    int     errCode        = 0;
    String  errDescription = "";
    String  name           = null;               // Either the file name or the
                                                // channel (as supplied by
                                                // management channel parsing).
    FileState state          = FileState.IDLE;

    public int getErrCode() {
        return errCode;
    }

    public String getErrDescription() {
        return errDescription;
    }

    public String getName() {
        return name;
    }

    public FileState getState() {
        return state;
    }



    /**
     * Update state based on a message from the fasp1 management channel.
     */
    protected void processFasp1MgmtMessage(FaspMessage message) {
        // FASP1 always takes the name from the file field, even if it is empty.
        this.name = message.getFile();

        // Message types other than FILEERROR, STATS and STOP update only the name. An unparsable
        // error code becomes -1.
        if (message.getType() == FaspMessage.Type.FILEERROR) {
            this.state = FileState.FAILED;
            this.errCode = ConversionUtils.intFromString(message.getCode(), -1, true);
            this.errDescription = message.getDescription();
        } else if (message.getType() == FaspMessage.Type.STATS) {
            this.state = FileState.TRANSFERRING;
        } else if (message.getType() == FaspMessage.Type.STOP) {
            this.state = FileState.FINISHED;
        }
    }



    /**
     * Update state based on a message from the fasp2 management channel.
     */
    protected void processFasp2MgmtMessage(FaspMessage message) {
        this.name = message.getFile();

        // FASP2 uses the channel as the name when the file field is empty, so that chunk messages
        // still get a name. getFile() must not be null here.
        if (message.getFile().length() > 0) {
            this.name = message.getFile();
        } else {
            this.name = message.getChannel();
        }

        if (message.getType() == FaspMessage.Type.FILEERROR) {
            this.state = FileState.FAILED;
            this.errCode = ConversionUtils.intFromString(message.getCode(), -1, true);
            this.errDescription = message.getDescription();
        } else if (message.getType() == FaspMessage.Type.STATS) {
            this.state = FileState.TRANSFERRING;
        } else if (message.getType() == FaspMessage.Type.STOP) {
            this.state = FileState.FINISHED;
        }
    }
}
