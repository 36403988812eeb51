/*
 * Carries a ref-counted bucket of data packets, tagged with a source id and an optional transfer
 * id, to a set of target nodes. TransferDataRequest is the request for all the target nodes.
 * DataPacketTransferNodeRequest is the per-node request that the transport action builds from it.
 * Both serialize the same fields in the same order: the base fields, the optional transferId,
 * sourceId, then the packets. Both expose incRef, tryIncRef and decRef, which forward to the
 * shared RefCountedPackets, so releasing the last reference closes the packets.
 */
package io.siren.federate.core.action.packet;

import io.siren.federate.core.action.builder.JobIdBuilder;
import io.siren.federate.core.action.data.DataNodesRequest;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.cache.DataId;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

public class TransferDataRequest extends DataNodesRequest<TransferDataRequest> implements JobIdBuilder<TransferDataRequest> {
    private static final Logger logger = LogManager.getLogger(TransferDataRequest.class);

    private String transferId;
    private String sourceId;
    /**
     * This is null on the node-id constructor until withDataPacket is called; the ref-count
     * methods, toString and writeTo all dereference it.
     */
    private RefCountedPackets dataPacket;
    /**
     * super(in) must run first, because the job id it reads selects the job's memory manager that
     * the incoming packets are allocated from.
     */
    public TransferDataRequest(@Nullable BufferAllocatorService bufferAllocatorService,
                               StreamInput in) throws IOException {
        super(in);
        transferId = in.readOptionalString();
        logger.trace("[{}] Received a TransferDataRequest with ID {}", getJobId(), transferId);
        sourceId = in.readString();
        BucketedDataPacket packets = new BucketedDataPacket(bufferAllocatorService.getJobManager(getJobId()), in);
        dataPacket = new RefCountedPackets(packets);
    }

    /**
     * This constructor is used by the builder; the source id and the packets are then set through
     * the with* methods.
     */
    public TransferDataRequest(String... nodesIds) {
        super(nodesIds);
    }

    public boolean hasReferences() {
        return dataPacket.hasReferences();
    }

    public boolean tryIncRef() {
        return dataPacket.tryIncRef();
    }

    public void incRef() {
        dataPacket.incRef();
    }

    /**
     * This returns true only when the call released the last reference, which is when the packets
     * get closed.
     */
    public boolean decRef() {
        if (dataPacket.decRef()) {
            logger.trace("[{}] Releasing TransferDataRequest with ID {}", getJobId(), transferId);
            return true;
        }

        return false;
    }

    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    /**
     * The transfer id is printed only when it is set; printing the packets goes through
     * getPackets, whose assertion expects a live reference.
     */
    public String toString() {
        if (transferId == null) {
            return String.format("[%s][%s][%s] %s",
                    getJobId(),
                    getSourceId(),
                    getDataId(),
                    dataPacket.getPackets());
        } else {
            return String.format("[%s][%s][%s][%s] %s",
                    getJobId(),
                    getSourceId(),
                    getDataId(),
                    transferId,
                    dataPacket.getPackets());
        }
    }

    public TransferDataRequest withSourceId(String sourceId) {
        this.sourceId = sourceId;
        return this;
    }
    public String getTransferId() {
        return transferId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public TransferDataRequest withDataPacket(RefCountedPackets dataPacket) {
        this.dataPacket = dataPacket;
        return this;
    }

    public RefCountedPackets getDataPacket() {
        return dataPacket;
    }

    /**
     * Adds the source id and data packet checks to the base validation errors, so a request
     * missing both reports two errors.
     */
    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = super.validate();
        if (sourceId == null) {
            validationException = ValidateActions.addValidationError("Source id is missing", validationException);
        }
        if (dataPacket == null) {
            validationException = ValidateActions.addValidationError("Data packet is missing", validationException);
        }
        return validationException;
    }

    /**
     * The write order must match the StreamInput constructor: transferId, then sourceId, then the
     * packets.
     */
    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(transferId);
        out.writeString(sourceId);
        dataPacket.getPackets().writeTo(out);
    }

    /**
     * This is the request sent to one node. When built by the transport action, it holds the same
     * RefCountedPackets object as the parent request, so the reference counts of all these
     * requests act on one counter.
     */
    public static class DataPacketTransferNodeRequest extends DataNodesRequest.DataNodeRequest {

        private final String sourceId;
        private final String transferId;
        private final RefCountedPackets dataPacket;

        /**
         * This reads in the same order as writeTo below, and it allocates the packets from the job
         * manager chosen by the job id from super(in).
         */
        public DataPacketTransferNodeRequest(@Nullable BufferAllocatorService bufferAllocatorService,
                                             StreamInput in) throws IOException {
            super(in);
            transferId = in.readOptionalString();
            sourceId = in.readString();
            logger.trace("[{}] Received a DataPacketTransferNodeRequest with ID {}", getJobId(), transferId);
            BucketedDataPacket packets = new BucketedDataPacket(bufferAllocatorService.getJobManager(getJobId()), in);
            dataPacket = new RefCountedPackets(packets);
        }

        public DataPacketTransferNodeRequest(String transferId, String jobId, DataId dataId,
                                             String sourceId, RefCountedPackets dataPacket) {
            super(jobId, dataId);
            this.transferId = transferId;
            this.sourceId = sourceId;
            this.dataPacket = dataPacket;
        }

        public String getTransferId() {
            return transferId;
        }

        public BucketedDataPacket getPackets() {
            return dataPacket.getPackets();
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
            dataPacket.getPackets().writeTo(out);
        }

        public boolean hasReferences() {
            return dataPacket.hasReferences();
        }

        public boolean tryIncRef() {
            return dataPacket.tryIncRef();
        }

        public void incRef() {
            dataPacket.incRef();
        }

        public boolean decRef() {
            if (dataPacket.decRef()) {
                logger.trace("[{}] Releasing DataPacketTransferNodeRequest with ID {}", getJobId(), transferId);
                return true;
            }

            return false;
        }
    }
}
