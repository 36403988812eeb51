/*
 * Fluent builder for an UpdateMetadataRequest. Each setter writes straight into the wrapped
 * request and returns the builder, so target nodes, job id and data id can be chained in any order
 * before the request is executed.
 */
package io.siren.federate.core.cluster.metadata;

import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.request.JobIdAware;
import io.siren.federate.core.request.JobIdBuilder;
import io.siren.federate.core.data.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Request builder for {@link UpdateMetadataRequest}
 */
public class UpdateMetadataRequestBuilder extends ActionRequestBuilder<UpdateMetadataRequest, DataNodesResponse> implements JobIdAware<UpdateMetadataRequestBuilder> {
    public UpdateMetadataRequestBuilder(ElasticsearchClient client, UpdateMetadataAction action) {
        // The request starts with no target nodes, so withTargetNodes decides which nodes the
        // update is sent to.
        super(client, action, new UpdateMetadataRequest());
    }

    public UpdateMetadataRequestBuilder withTargetNodes(String... targetNodeIds) {

        request.nodesIds(targetNodeIds);
        return this;
    }

    @Override
    public UpdateMetadataRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public UpdateMetadataRequestBuilder withDataId(DataId dataId) {
        request.setDataId(dataId);
        return this;
    }

    @Override
    public JobIdBuilder getJobIdBuilder() {
        // The cast succeeds only because the wrapped request type is itself a JobIdBuilder; a
        // request type that is not would make this throw ClassCastException.
        return (JobIdBuilder) super.request();
    }
}
