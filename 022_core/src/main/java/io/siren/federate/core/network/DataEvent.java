/*
 * Named event carrying optional job and data identifiers; PacketTransferEvent is the fixed-name
 * subclass that DataRequestHandler posts after staging a transfer's packets, without setting those
 * identifiers.
 */
package io.siren.federate.core.network;

import io.siren.federate.core.support.NamedObject;

public abstract class DataEvent extends NamedObject {
    private String jobId;
    private String dataId;

    protected DataEvent(String name) {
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

    public final static class PacketTransferEvent extends DataEvent {
        public static final String NAME = "DATA_PACKET_TRANSFER";

        protected PacketTransferEvent() {
            super(NAME);
        }
    }
}
