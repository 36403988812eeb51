/*
 * Carries a BucketedDataPacket from a source node to target nodes for one job's data, along with
 * the source id and an optional transfer id. The coordinating request is split into
 * TransferDataNodeRequests, each holding its own transferred copy of the packet. Both classes
 * write and read their fields in the same order: parent fields, optional transferId, sourceId,
 * then the packet. Packet buffers read from a stream are allocated under the job's buffer manager.
 * Each instance's packet memory is freed by execute for the request and by release for the node
 * request.
 */
package io.siren.federate.core.data.transfer;

import io.siren.federate.core.data.action.JobDataRequest;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.memory.RootBufferManager;
import io.siren.federate.core.data.DataId;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The request of data for a transfer, that is a {@link BucketedDataPacket} with an optional transferId
 * sent from a source to the target nodes.
 */
public class TransferDataRequest extends JobDataRequest<TransferDataRequest> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransferDataRequest.class);

    private String transferId;

    private String sourceId;

    private BucketedDataPacket dataPacket;

    /**
     * The fields are read in exactly the order writeTo writes them, and the packet comes last
     * because its length is variable.
     */
    public TransferDataRequest(@Nullable BufferAllocatorService bufferAllocatorService, StreamInput in) throws IOException {
        super(in);
        this.transferId = in.readOptionalString();
        LOGGER.trace("[{}] Received a TransferDataRequest with ID {}", getJobId(), transferId);
        this.sourceId = in.readString();
        // Deserialization fails when no root buffer manager is available, since the incoming bytes
        // need an allocator to land in.
        RootBufferManager rootBufferManager = (RootBufferManager) bufferAllocatorService.getRootManager()
            .orElseThrow(() -> new ElasticsearchException("RootBufferManager cannot be null."));
        // The buffers are allocated under the job's manager, so the memory of received data is
        // counted against that job.
        dataPacket = new BucketedDataPacket(rootBufferManager.getJobManager(getJobId()), in);
    }

    public TransferDataRequest(String... nodesIds) {
        super(nodesIds);
    }

    @Override
    public void execute() {
        LOGGER.trace("[{}] Releasing TransferDataRequest with ID {}", getJobId(), transferId);
        // Frees this request's packet; the node requests hold transferred copies of the packet,
        // which they free themselves.
        dataPacket.release();
    }

    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    @Override
    public String toString() {
        // The transfer id appears in the text only when one was set.
        if (transferId == null) {
            return String.format("[%s][%s][%s] %s", getJobId(), getSourceId(), getDataId(), dataPacket);
        } else {
            return String.format("[%s][%s][%s][%s] %s", getJobId(), getSourceId(), getDataId(), transferId, dataPacket);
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

    public TransferDataRequest withDataPacket(BucketedDataPacket dataPacket) {
        this.dataPacket = dataPacket;
        return this;
    }

    public BucketedDataPacket getDataPacket() {
        return dataPacket;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = super.validate();
        // A transfer needs both a source id and a packet; either one missing is reported along
        // with any errors from the parent class.
        if (sourceId == null) {
            validationException = ValidateActions.addValidationError("Source id is missing", validationException);
        }
        if (dataPacket == null) {
            validationException = ValidateActions.addValidationError("Data packet is missing", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Field order must match the stream constructor.
        super.writeTo(out);
        out.writeOptionalString(transferId);
        out.writeString(sourceId);
        dataPacket.writeTo(out);
    }

    public static class TransferDataNodeRequest extends NodeJobDataRequest {

        private final String sourceId;
        private final BucketedDataPacket dataPacket;

        private final String transferId;

        /**
         * The node request reads its fields in the same order its writeTo writes them, and
         * allocates the packet under the job's buffer manager.
         */
        public TransferDataNodeRequest(@Nullable BufferAllocatorService bufferAllocatorService, StreamInput in) throws IOException {
            super(in);
            transferId = in.readOptionalString();
            sourceId = in.readString();
            LOGGER.trace("[{}] Received a DataPacketTransferNodeRequest with ID {}", getJobId(), transferId);
            RootBufferManager rootBufferManager = (RootBufferManager) bufferAllocatorService.getRootManager()
                .orElseThrow(() -> new ElasticsearchException("RootBufferManager cannot be null."));
            // Each node request owns the packet built here and frees it in release.
            dataPacket = new BucketedDataPacket(rootBufferManager.getJobManager(getJobId()), in);
        }

        public TransferDataNodeRequest(String transferId, String jobId, DataId dataId, String sourceId, BucketedDataPacket packet) {
            super(jobId, dataId);
            this.transferId = transferId;
            this.sourceId = sourceId;
            this.dataPacket = packet;
        }

        public String getTransferId() {
            return transferId;
        }

        public String getSourceId() {
            return sourceId;
        }

        public BucketedDataPacket getDataPacket() {
            return dataPacket;
        }

        public String getDescription() {
            return "[" + getJobId() + "] [" + getSourceId() + "] [" + getDataId() + "]";
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeOptionalString(transferId);
            out.writeString(sourceId);
            dataPacket.writeTo(out);
        }

        @Override
        public void release() {
            // Frees only this node request's copy of the packet, not the coordinating request's
            // packet.
            LOGGER.trace("[{}] Releasing DataPacketTransferNodeRequest with ID {}", getJobId(), transferId);
            dataPacket.release();
        }
    }
}
