/*
 * Carries a transfer's packets to data nodes together with the job, the source id and an optional
 * transfer id. Both the request and its per-node form keep the packets in a RefCountedPackets, and
 * their reference-count methods delegate to it, so the packets are released only when the last
 * holder lets go. Requests read from a stream rebuild the packets in serialized form from the
 * job's buffer manager. writeTo writes the fields in the order the stream constructors read them.
 */
package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.action.data.DataNodesRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.memory.BufferAllocatorService;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

public class TransferDataRequest extends DataNodesRequest<TransferDataRequest> {

    private static final Logger LOGGER = LogManager.getLogger(TransferDataRequest.class);

    private String transferId;
    private String sourceId;
    private RefCountedPackets packets;

    public TransferDataRequest(@Nullable BufferAllocatorService bufferAllocatorService, StreamInput in) throws IOException {
        super(in);
        // Read order must match writeTo: the base fields, the optional transfer id, the source id,
        // then the packets.
        transferId = in.readOptionalString();
        LOGGER.trace("[{}] Received a TransferDataRequest with ID {}", getJobId(), transferId);
        this.sourceId = in.readString();
        // Packets read here own buffers from the job's allocator and start with one reference,
        // which this request holds.
        BucketedDataPacket packets = new BucketedDataPacket(bufferAllocatorService.getJobManager(getJobId()), in);
        this.packets = new RefCountedPackets(packets);
    }

    public TransferDataRequest(String... nodesIds) {
        super(nodesIds);
    }


    public boolean hasReferences() {
        return packets.hasReferences();
    }

    public boolean tryIncRef() {
        return packets.tryIncRef();
    }

    public void incRef() {
        packets.incRef();
    }

    public boolean decRef() {
        // True only for the call that dropped the last reference; by then the packets have been
        // released.
        if (packets.decRef()) {
            LOGGER.trace("[{}] Releasing TransferDataRequest with ID {}", getJobId(), transferId);
            return true;
        }
        return false;
    }

    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    @Override
    public String toString() {
        // Both forms print the packets, and getPackets asserts that a reference is still held.
        if (transferId == null) {
            return String.format("[%s][%s][%s] %s", getJobId(), getSourceId(), getDataId(), packets.getPackets());
        } else {
            return String.format("[%s][%s][%s][%s] %s", getJobId(), getSourceId(), getDataId(), transferId, packets.getPackets());
        }
    }

    public TransferDataRequest setSourceId(String sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    public String getTransferId() {
        return transferId;
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * Replaces the holder without changing the reference count of the old or the new one.
     */
    public TransferDataRequest setPackets(RefCountedPackets dataPacket) {
        this.packets = dataPacket;
        return this;
    }

    public RefCountedPackets getPackets() {
        return packets;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = super.validate();
        // A request built from node ids alone fails validation until both the source id and the
        // packets are set.
        if (sourceId == null) {
            validationException = ValidateActions.addValidationError("Source id is missing", validationException);
        }
        if (packets == null) {
            validationException = ValidateActions.addValidationError("Data packet is missing", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(transferId);
        out.writeString(sourceId);
        // Packets in column form are written from their outputs, and serialized ones copy their
        // buffers.
        packets.getPackets().writeTo(out);
    }

    /**
     * Per-node form of the request; its constructor takes an existing RefCountedPackets, so
     * several requests can hold the same packets.
     */
    public static class DataPacketTransferNodeRequest extends DataNodesRequest.DataNodeRequest {

        private final String sourceId;
        private final String transferId;
        private final RefCountedPackets packets;

        public DataPacketTransferNodeRequest(@Nullable BufferAllocatorService bufferAllocatorService, StreamInput in) throws IOException {
            super(in);
            // Same read order as the outer request: transfer id, source id, then the packets in
            // serialized form.
            transferId = in.readOptionalString();
            sourceId = in.readString();
            LOGGER.trace("[{}] Received a DataPacketTransferNodeRequest with ID {}", getJobId(), transferId);
            BucketedDataPacket packets = new BucketedDataPacket(bufferAllocatorService.getJobManager(getJobId()), in);
            this.packets = new RefCountedPackets(packets);
        }

        public DataPacketTransferNodeRequest(String transferId, String jobId, DataId dataId, String sourceId, RefCountedPackets refCountedPackets){
            super(jobId, dataId);
            this.transferId = transferId;
            this.sourceId = sourceId;
            this.packets = refCountedPackets;
        }

        public String getTransferId() {
            return transferId;
        }

        public BucketedDataPacket getPackets() {
            return packets.getPackets();
        }

        public String getSourceId() {
            return sourceId;
        }

        public String getDescription() {
            return String.format("[%s] [%s] [%s]", getJobId(), getSourceId(), getDataId());
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeOptionalString(transferId);
            out.writeString(sourceId);
            packets.getPackets().writeTo(out);
        }

        public boolean hasReferences() {
            return packets.hasReferences();
        }

        public boolean tryIncRef() {
            return packets.tryIncRef();
        }

        public void incRef() {
            packets.incRef();
        }

        /**
         * Logs and returns true once the last reference is gone.
         */
        public boolean decRef() {
            if (packets.decRef()) {
                LOGGER.trace("[{}] Releasing DataPacketTransferNodeRequest with ID {}", getJobId(), transferId);
                return true;
            }
            return false;
        }
    }
}
