/*
 * Fluent builder that fills in a DataTransferRequest for a client call; each setter writes through
 * to the wrapped request and returns the builder.
 */
package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.action.data.BroadcastResponse;
import io.siren.federate.core.action.job.JobRequest;
import io.siren.federate.core.action.job.JobRequestBuilder;
import io.siren.federate.core.io.data.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class DataTransferRequestBuilder extends ActionRequestBuilder<DataTransferRequest, BroadcastResponse>
    implements JobRequestBuilder<DataTransferRequestBuilder> {

  public DataTransferRequestBuilder(ElasticsearchClient client, DataTransferAction action) {
    // Starts from the sending-side request constructor with no target nodes; setTargetNodeIds
    // supplies them.
    super(client, action, new DataTransferRequest());
  }

  /**
   * Sets the list of nodes to send the request to.
   */
  public DataTransferRequestBuilder setTargetNodeIds(String... targetNodeIds) {
    request().nodesIds(targetNodeIds);
    return this;
  }

  /**
   * Set the job which is being processed
   */
  @Override
  public DataTransferRequestBuilder setJobId(String jobId) {
    request().setJobId(jobId);
    return this;
  }

  public DataTransferRequestBuilder setDataId(DataId dataId) {
    request().setDataId(dataId);
    return this;
  }

  public DataTransferRequestBuilder setSourceId(String sourceId) {
    request().setSourceId(sourceId);
    return this;
  }

  /**
   * The request holds the packet from here on, and closing the request is what releases it.
   */
  public DataTransferRequestBuilder setDataPacket(BucketedDataPacket packet) {
    request().setDataPacket(packet);
    return this;
  }

  /**
   * Exposes the request through the JobRequest interface that JobRequestBuilder uses.
   */
  @Override
  public JobRequest getRequest() {
    return super.request();
  }
}
