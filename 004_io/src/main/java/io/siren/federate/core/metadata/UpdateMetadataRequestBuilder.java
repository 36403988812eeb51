/*
 * Fluent builder for the metadata update request; each setter writes through to the wrapped
 * request and returns the builder for chaining.
 */
package io.siren.federate.core.metadata;

import io.siren.federate.core.action.data.BroadcastResponse;
import io.siren.federate.core.action.job.JobRequest;
import io.siren.federate.core.action.job.JobRequestBuilder;
import io.siren.federate.core.io.data.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class UpdateMetadataRequestBuilder extends ActionRequestBuilder<UpdateMetadataRequest, BroadcastResponse> implements JobRequestBuilder<UpdateMetadataRequestBuilder> {

  public UpdateMetadataRequestBuilder(ElasticsearchClient client, UpdateMetadataAction action) {

    // Starts with no target nodes; setTargetNodeIds fills them in.
    super(client, action, new UpdateMetadataRequest());
  }


  /**
   * Sets the list of nodes to send the request to.
   */
  public UpdateMetadataRequestBuilder setTargetNodeIds(String... targetNodeIds) {
    request().nodesIds(targetNodeIds);
    return this;
  }

  /**
   * Set the job which is being processed
   */
  @Override
  public UpdateMetadataRequestBuilder setJobId(String jobId) {
    request().setJobId(jobId);
    return this;
  }

  public UpdateMetadataRequestBuilder setDataId(DataId dataId) {
    request().setDataId(dataId);
    return this;
  }

  /**
   * Exposes the request through the JobRequest interface used by JobRequestBuilder.
   */
  @Override
  public JobRequest getRequest() {
    return super.request();
  }
}
