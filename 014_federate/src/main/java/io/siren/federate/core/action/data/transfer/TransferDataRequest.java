/*
 * Carries a batch of data packets with job, data, source and optional transfer identifiers. It
 * serves both as the top-level request and as the per-node request derived from it. Both classes
 * serialize in the same order: base fields, optional transfer id, source id, then the packet
 * stream. Their stream constructors read fields back in that order and decode the packets through
 * the job's buffer manager. Packet lifetime is tracked by RefCountedDataPackets, and every
 * hasReferences, tryIncRef, incRef and decRef call delegates to it. A parent and the node requests
 * built from it therefore share one count object.
 */
package io.siren.federate.core.action.data.transfer;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

import io.siren.federate.core.action.data.AbstractDataRequest;
import io.siren.federate.core.action.data.AbstractDataRequest.AbstractDataNodeRequest;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.io.memory.BufferAllocatorService;

/**
 * Data packet to be transferred from one node to another.
 */
public class TransferDataRequest extends AbstractDataRequest<TransferDataRequest> {

    private static final Logger LOGGER = LogManager.getLogger(TransferDataRequest.class);

    /**
     * Optional. It is written with writeOptionalString so null round-trips, and toString leaves it
     * out when null.
     */
    private String transferId;
    /**
     * Required: validate reports a request whose source id is null.
     */
    private String sourceId;

    /**
     * Stays null after the nodesIds constructor until setPackets is called. The reference-count
     * methods, toString and writeTo all dereference it.
     */
    private RefCountedDataPackets packets;

    /**
     * Reads fields in exactly the order writeTo writes them. Any change to one side must be
     * mirrored in the other.
     */
    public TransferDataRequest(@Nullable BufferAllocatorService bufferAllocatorService, StreamInput in) throws IOException {
        super(in);

        this.transferId = in.readOptionalString();

        LOGGER.trace("[{}] Received a TransferDataRequest with ID {}", getJobId(), transferId);

        this.sourceId = in.readString();

        // The job id was already read by super(in), so the packets can be decoded with that job's
        // manager.
        DataPacketStream packets = new DataPacketStream(bufferAllocatorService.getJobManager(getJobId()), in);
        // The received stream gets a new count object, separate from the one on the sending side.
        this.packets = new RefCountedDataPackets(packets);
    }

    /**
     * Builder-style constructor that leaves transferId, sourceId and packets unset. Callers fill
     * them through the setters.
     */
    public TransferDataRequest(String... nodesIds) {
        super(nodesIds);
    }

    public boolean hasReferences() {
        return this.packets.hasReferences();
    }

    public boolean tryIncRef() {
        return this.packets.tryIncRef();
    }

    public void incRef() {
        this.packets.incRef();
    }

    /**
     * Passes on the count's result and logs only when that result is true.
     */
    public boolean decRef() {
        boolean destroyed = this.packets.decRef();
        if(destroyed) {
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
        // Two layouts. With job j, source s, data d and no transfer id, the output is "[j][s][d] "
        // followed by the stream. With a transfer id, a fourth bracket follows the data id.
        if(transferId == null) {
            return String.format("[%s][%s][%s] %s",
                    getJobId(),
                    getSourceId(),
                    getDataId(),
                    packets.getPacketStream());
        }
        else {
            return String.format("[%s][%s][%s][%s] %s",
                    getJobId(),
                    getSourceId(),
                    getDataId(),
                    transferId,
                    packets.getPacketStream());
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
     * Only swaps the reference. No count is taken on the new packets or released on the old ones
     * here.
     */
    public TransferDataRequest setPackets(RefCountedDataPackets dataPacket) {
        this.packets = dataPacket;
        return this;
    }

    public RefCountedDataPackets getPackets() {
        return packets;
    }

    @Override
    public ActionRequestValidationException validate() {
        // Adds errors onto the parent's result, which stays null when nothing is wrong.
        ActionRequestValidationException validationException = super.validate();

        if (sourceId == null) {
            validationException = ValidateActions.addValidationError("Source id is missing", validationException);
        }

        if(packets == null) {
            validationException = ValidateActions.addValidationError("Data packet is missing", validationException);
        }

        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);

        out.writeOptionalString(this.transferId);
        out.writeString(this.sourceId);
        // The packet stream goes last, matching the read order of both stream constructors.
        packets.getPacketStream().writeTo(out);
    }

    /**
     * Per-node form of the request. After its own base fields, it writes the same trailing fields
     * in the same order as the parent.
     */
    public static class DataPacketTransferNodeRequest extends AbstractDataNodeRequest {

        private final String sourceId;
        private final String transferId;

        private final RefCountedDataPackets packets;

        public DataPacketTransferNodeRequest(@Nullable BufferAllocatorService bufferAllocatorService, StreamInput in) throws IOException {
            super(in);
            this.transferId = in.readOptionalString();
            this.sourceId = in.readString();

            LOGGER.trace("[{}] Received a DataPacketTransferNodeRequest with ID {}", getJobId(), transferId);

            DataPacketStream packets = new DataPacketStream(bufferAllocatorService.getJobManager(getJobId()), in);
            this.packets = new RefCountedDataPackets(packets);
        }

        /**
         * Stores the counted packets without taking a reference. The caller must already hold one
         * for this request, as newNodeRequest does with its incRef.
         */
        public DataPacketTransferNodeRequest(String transferId, String jobId, DataId dataId, String sourceId, RefCountedDataPackets refCountedPackets) {
            super(jobId, dataId);
            this.transferId = transferId;
            this.sourceId = sourceId;
            this.packets = refCountedPackets;
        }

        public String getTransferId() {
            return this.transferId;
        }

        /**
         * Returns the underlying stream rather than the counted wrapper, so consumers read packets
         * without touching the count.
         */
        public DataPacketStream getPackets() {
            return packets.getPacketStream();
        }

        public String getSourceId() {
            return sourceId;
        }

        /**
         * Unlike toString on the parent, this leaves out the transfer id.
         */
        public String getDescription() {
            return String.format("[%s] [%s] [%s]",
                    this.getJobId(),
                    this.getSourceId(),
                    this.getDataId());
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);

            out.writeOptionalString(this.transferId);
            out.writeString(this.sourceId);

            packets.getPacketStream().writeTo(out);
        }

        public boolean hasReferences() {
            return this.packets.hasReferences();
        }

        public boolean tryIncRef() {
            return this.packets.tryIncRef();
        }

        public void incRef() {
            this.packets.incRef();
        }

        /**
         * Same delegation as the parent: returns the shared count's result and logs only when it
         * is true.
         */
        public boolean decRef() {
            boolean destroyed = this.packets.decRef();
            if(destroyed) {
                LOGGER.trace("[{}] Releasing DataPacketTransferNodeRequest with ID {}", getJobId(), this.transferId);
                return true;
            }

            return false;
        }
    }
}
