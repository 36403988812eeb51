/*
 * Carries a source id and a MultiPacket for a job and data id to target nodes, with NodeRequest as
 * the per-node form. Both serialize the JobRequest fields, then the source id, then the packet.
 * Reading requires the BufferAllocatorService given to the one-argument constructor, because
 * packet content is allocated from the buffer manager of the job whose id was just read.
 * NodeRequest owns its packet and frees its buffers on release.
 */
package io.siren.federate.core.data.transfer;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.job.JobRequest;
import io.siren.federate.core.memory.BufferAllocatorService;
import io.siren.federate.core.memory.RootBufferManager;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class DataTransferRequest extends JobRequest<DataTransferRequest> {
    private String sourceId;
    private MultiPacket packet;
    /**
     * Set only by the constructor used to deserialize incoming requests; null on instances built
     * for sending.
     */
    @Nullable
    private final BufferAllocatorService bufferAllocatorService;

    public DataTransferRequest(@Nullable BufferAllocatorService bufferAllocatorService) {
        this.bufferAllocatorService = bufferAllocatorService;
    }

    /**
     * Sending-side constructor: no allocator, so readFrom cannot run on this instance.
     */
    public DataTransferRequest(String... nodesIds) {
        super(nodesIds);
        bufferAllocatorService = null;
    }

    @Override
    public String toString() {
        return String.format("[%s][%s][%s] %s", getJobId(), getSourceId(), getDataId(), packet);
    }

    public DataTransferRequest setSourceId(String sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    public String getSourceId() {
        return sourceId;
    }

    public DataTransferRequest setPacket(MultiPacket dataPacket) {
        packet = dataPacket;
        return this;
    }

    public MultiPacket getPacket() {
        return packet;
    }

    /**
     * Adds missing source id or packet errors onto whatever the parent validation reported.
     */
    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = super.validate();
        if (sourceId == null) {
            validationException = ValidateActions.addValidationError("Source id is missing", validationException);
        }
        if (packet == null) {
            validationException = ValidateActions.addValidationError("Data packet is missing", validationException);
        }
        return validationException;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        // Must run first, because getJobId below selects which job's buffer manager receives the
        // packet content.
        super.readFrom(in);
        sourceId = in.readString();
        // Throws ElasticsearchException when no root buffer manager is available.
        RootBufferManager rootBufferManager = bufferAllocatorService
            .getManagerOptional()
            .orElseThrow(() -> new ElasticsearchException("RootBufferManager cannot be null."));
        // If reading fails partway, MultiPacket releases the packets it already read before
        // rethrowing.
        packet = new MultiPacket(rootBufferManager.getJobManager(getJobId()), in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(sourceId);
        // Order must match readFrom: parent fields, source id, then packet.
        packet.writeTo(out);
    }

    /**
     * One node's share of a transfer; it owns its MultiPacket and frees it on release.
     */
    public static class NodeRequest extends JobRequest.JobNodeRequest {
        private String sourceId;
        private MultiPacket packet;
        @Nullable
        private final BufferAllocatorService bufferAllocatorService;

        public NodeRequest(@Nullable BufferAllocatorService bufferAllocatorService) {
            this.bufferAllocatorService = bufferAllocatorService;
        }

        /**
         * Stores the packet as given; this request then owns it and frees it in release.
         */
        public NodeRequest(String jobId, DataId dataId, String sourceId, MultiPacket packet) {
            super(jobId, dataId);
            this.sourceId = sourceId;
            this.packet = packet;
            bufferAllocatorService = null;
        }

        public String getSourceId() {
            return sourceId;
        }

        public MultiPacket getPacket() {
            return packet;
        }

        @Override
        public String getDescription() {
            return "[" + getJobId() + "] [" + getSourceId() + "] [" + getDataId() + "]";
        }

        @Override
        public void readFrom(StreamInput in) throws IOException {
            super.readFrom(in);
            sourceId = in.readString();
            RootBufferManager rootBufferManager = bufferAllocatorService
                .getManagerOptional()
                .orElseThrow(() -> new ElasticsearchException("RootBufferManager cannot be null."));
            // Same allocation path as the outer request, keyed by this request's job id.
            packet = new MultiPacket(rootBufferManager.getJobManager(getJobId()), in);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeString(sourceId);
            packet.writeTo(out);
        }

        @Override
        public void release() {
            // Frees every packet buffer and empties the list.
            packet.release();
        }
    }

}
