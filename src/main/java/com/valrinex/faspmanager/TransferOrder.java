package com.valrinex.faspmanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the file transfer process with an Solrafen endpoint.
 */
public class TransferOrder extends JobOrder {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransferOrder.class);
    private static final long   serialVersionUID = -3292566716821264032L;

    /**
     * Sets up a new transfer relationship between a local client and a remote server.
     *
     * @param client the java machine.
     * @param server the remote machine.
     * @param params parameters controlling the file transfer.
     */
    public TransferOrder(LocalLocation client, RemoteLocation server, XferParams params) {
        super(client, server, params);

    }

    /**
     * Sets up a new transfer relationship between a remote server and a local client.
     *
     * @param server the remote machine
     * @param client the java machine.
     * @param params parameters controlling the file transfer.
     */
    public TransferOrder(RemoteLocation server, LocalLocation client, XferParams params) {
        super(server, client, params);
    }



    /**
     * Return the client configuration of a transfer.
     *
     * @return the client
     */
    @Override
    public FileTransferLocation getClient() {
        return super.getClient();
    }



    /**
     * Return the destination configuration of a transfer.
     *
     * @return the destination
     */
    @Override
    public FileTransferLocation getDestination() {
        return super.getDestination();
    }



    /**
     * Return the server configuration of a transfer.
     *
     * @return the server
     */
    @Override
    public RemoteLocation getServer() {
        return super.getServer();
    }



    /**
     * Return the source configuration of a transfer.
     *
     * @return the source
     */
    @Override
    public FileTransferLocation getSource() {
        return super.getSource();
    }



    /**
     * Return the transfer parameters.
     *
     * @return the xfer params
     */
    @Override
    public XferParams getXferParams() {
        return super.getXferParams();
    }




    /** {@inheritDoc} */
    @Override
    void validate() throws ValidationException {
        // Base checks run first, so a base failure is reported before the checks on direction and
        // paths.
        super.validate();
        XferParams params = getXferParams();
        FileTransferLocation source = getSource();
        FileTransferLocation destination = getDestination();

        // Encrypting content at rest is accepted only when uploading, and decrypting only when
        // downloading. The default and OFF settings pass in either direction.
        if ( params.contentProtection == ContentProtection.ENCRYPT && !isUpload()) {
            throw new ValidationException("Content protection (encryption at rest) is only supported " + "for uploads.");
        } else if (params.contentProtection == ContentProtection.DECRYPT && isUpload()) {
            throw new ValidationException("Decryption of protected content is only supported for " + "downloads.");
        }

        // A persistent transfer must start with no paths on either side. A normal transfer needs
        // at least one source path and at least one destination path. Checking the source first
        // decides which message is reported when both are empty.
        if (params.persist) {
            if (source.getPaths().size() > 0 || destination.getPaths().size() > 0) {
                throw new ValidationException("When starting a persistent transfer do not specify any paths on the source/destination object");
            }
        } else {
            if (source.getPaths().size() < 1) {
                throw new ValidationException("Atleast one source path is required");
            }
            if (destination.getPaths().size() < 1) {
                throw new ValidationException("Atleast one destination path is required");
            }
        }

    }

}
