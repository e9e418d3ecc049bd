/*
 * Keeps byte counters for one file in a fasp transfer and updates them from management messages.
 * Both the FASP1 and FASP2 handlers first pass the message to TransferUnitInfo, then parse the
 * BytesCont, Size and Written fields into long counters.
 */
package com.valrinex.faspmanager;

import solrafen.frameworks.util.ConversionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileInfo extends TransferUnitInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileInfo.class);

    /**
     * All counters start at zero and keep their last value until a message carries a non-empty
     * field for them.
     */
    long contiguousBytes = 0;

    long sizeBytes = 0;

    long writtenBytes = 0;

    long startByte = 0;

    FileInfo() {

        super();
    }

    /**
     * @return Returns the contiguousBytes.
     */
    public long getContiguousBytes() {

        return this.contiguousBytes;
    }

    /**
     * @return Returns the sizeBytes.
     */
    public long getSizeBytes() {

        return this.sizeBytes;
    }

    /**
     * @return Returns the startByte.
     */
    public long getStartByte() {

        return this.startByte;
    }

    /**
     * @return the writtenBytes
     */
    public long getWrittenBytes() {

        return this.writtenBytes;
    }

    @Override
    protected void processFasp1MgmtMessage(final FaspMessage message) {

        super.processFasp1MgmtMessage(message);

        // FaspMessage fields default to an empty string, so an empty value means the field was
        // absent and the previous count stays; a message with only Size: 2048 changes just
        // sizeBytes.
        if (message.getBytesCont().length() > 0) {
            this.contiguousBytes = ConversionUtils.longFromString(message.getBytesCont(), -1, true);
        }
        if (message.getSize().length() > 0) {
            this.sizeBytes = ConversionUtils.longFromString(message.getSize(), -1, true);
        }
        if (message.getWritten().length() > 0) {
            this.writtenBytes = ConversionUtils.longFromString(message.getWritten(), -1, true);
        }
    }

    @Override
    protected void processFasp2MgmtMessage(final FaspMessage message) {

        // The FASP2 path parses these three fields the same way as the FASP1 path.
        super.processFasp2MgmtMessage(message);

        if (message.getBytesCont().length() > 0) {
            this.contiguousBytes = ConversionUtils.longFromString(message.getBytesCont(), -1, true);
        }
        if (message.getSize().length() > 0) {
            this.sizeBytes = ConversionUtils.longFromString(message.getSize(), -1, true);
        }
        if (message.getWritten().length() > 0) {
            this.writtenBytes = ConversionUtils.longFromString(message.getWritten(), -1, true);
        }
    }
}
