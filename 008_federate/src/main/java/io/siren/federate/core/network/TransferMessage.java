/*
 * Holds a fixed message name plus settable job and data identifiers, both null until their setters
 * run. DataPacketTransferMessage is the one concrete subclass, and it fixes the name to
 * DATA_PACKET_TRANSFER.
 */
package io.siren.federate.core.network;

import io.siren.federate.core.util.NamedBase;

/**
 * Named message carrying the job and data identifiers of a data transfer.
 */
public abstract class TransferMessage extends NamedBase {
    private String jobId;
    private String dataId;

    protected TransferMessage(String name) {
        super(name);
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getDataId() {
        return dataId;
    }

    public static final class DataPacketTransferMessage extends TransferMessage {
        public static final String TYPE = "DATA_PACKET_TRANSFER";

        /**
         * The constructor is protected, so code outside this package and its subclasses cannot
         * create the message; the handler in this package creates it without setting the ids.
         */
        protected DataPacketTransferMessage() {
            super(TYPE);
        }
    }
}
