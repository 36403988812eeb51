/*
 * Carries a job's bucketed data packet and its source id to nodes, both as the coordinating
 * request and as the per-node request. When read from a stream, each class reads the inherited
 * fields, then the source id. It then allocates the packet's buffers from the buffer manager of
 * the job whose id was just read. writeTo writes the same fields in the same order. Both classes
 * hold their packet and release its buffers in close.
 */
package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.action.data.NodesRequest;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.io.buffer.BufferAllocatorService;
import io.siren.federate.core.io.buffer.RootBufferManager;
import io.siren.federate.core.io.data.DataId;

public class DataTransferRequest extends NodesRequest<DataTransferRequest> {

  /**
   * Filled in through the setters on the sending side; validate rejects the request while either
   * one is still null.
   */
  private String sourceId;
  private BucketedDataPacket dataPacket;

  @Nullable
  private final BufferAllocatorService bufferAllocatorService;

  /**
   * getJobId is already filled by super(in), so the job's buffer manager can be found before the
   * packet bytes are read.
   */
  public DataTransferRequest(@Nullable BufferAllocatorService bufferAllocatorService, StreamInput in) throws IOException {
    super(in);
    this.bufferAllocatorService = bufferAllocatorService;
    sourceId = in.readString();
    // the root buffer manager must exist.
    RootBufferManager rootBufferManager =
        bufferAllocatorService.getRootBufferManager().orElseThrow(() -> new ElasticsearchException("RootBufferManager cannot be null."));
    dataPacket = new BucketedDataPacket(rootBufferManager.getJobBufferManager(getJobId()), in);
  }

  /**
   * Sending-side constructor: the packet is built locally and written, not read, so no allocator
   * service is kept.
   */
  public DataTransferRequest(String... nodesIds) {
    super(nodesIds);
    bufferAllocatorService = null;
  }

  @Override
  public void close() {
    // The packet may never have been set, for example on a request that failed validation.
    if (dataPacket != null) {
      dataPacket.close();
    }
  }

  @Override
  public String toString() {
    return String.format("[%s][%s][%s] %s", getJobId(), getSourceId(), getDataId(), dataPacket);
  }

  public DataTransferRequest setSourceId(String sourceId) {
    this.sourceId = sourceId;
    return this;
  }

  public String getSourceId() {
    return sourceId;
  }

  public DataTransferRequest setDataPacket(BucketedDataPacket dataPacket) {
    this.dataPacket = dataPacket;
    return this;
  }

  public BucketedDataPacket getDataPacket() {
    return dataPacket;
  }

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

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    // Must mirror the stream constructor: parent fields, source id, then packet.
    super.writeTo(out);
    out.writeString(sourceId);
    dataPacket.writeTo(out);
  }

  /**
   * The copy sent to one node; its packet holds buffers transferred to the job's buffer manager.
   */
  public static class JobDataTransferRequest extends NodesRequest.NodeRequest {

    private final String sourceId;
    private final BucketedDataPacket dataPacket;

    @Nullable
    private final BufferAllocatorService bufferAllocatorService;

    public JobDataTransferRequest(@Nullable BufferAllocatorService bufferAllocatorService, StreamInput in)
        throws IOException {
      super(in);
      this.bufferAllocatorService = bufferAllocatorService;
      sourceId = in.readString();
      // the root buffer manager must exist.
      RootBufferManager rootBufferManager =
          bufferAllocatorService.getRootBufferManager().orElseThrow(() -> new ElasticsearchException("RootBufferManager cannot be null."));
      dataPacket = new BucketedDataPacket(rootBufferManager.getJobBufferManager(getJobId()), in);
    }

    /**
     * Used by the transport action with a packet that has already been transferred for this node
     * request.
     */
    public JobDataTransferRequest(String jobId, DataId dataId, String sourceId, BucketedDataPacket packet) {
      super(jobId, dataId);
      this.sourceId = sourceId;
      this.dataPacket = packet;
      this.bufferAllocatorService = null;
    }

    public String getSourceId() {
      return sourceId;
    }

    public BucketedDataPacket getDataPacket() {
      return dataPacket;
    }

    @Override
    public String getDescription() {
      // Identifies the request by its job, source and data ids, each in brackets.
      return "[" + getJobId() + "] [" + getSourceId() + "] [" + getDataId() + "]";
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
      super.writeTo(out);
      out.writeString(sourceId);
      dataPacket.writeTo(out);
    }

    @Override
    public void close() {
      dataPacket.close();
    }
  }
}
