/*
 * Collects target nodes, job id, data id and timeout into one UpdateMetadataRequest through
 * chained setters. It exposes that request as a JobIdHolder so that job-id handling can reach it
 * without knowing its concrete type.
 */
package io.siren.federate.core.action.data.metadata;

import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.action.request.JobIdHolder;
import io.siren.federate.core.action.request.JobIdSetter;
import io.siren.federate.core.io.cache.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

/**
 * Builder for UpdateMetadataRequest. Its response type is DataNodesResponse, the same type the create
 * builder uses.
 */
public class DataMetadataRequestBuilder extends ActionRequestBuilder<UpdateMetadataRequest, DataNodesResponse>
    implements JobIdSetter<DataMetadataRequestBuilder> {

    public DataMetadataRequestBuilder(ElasticsearchClient client, UpdateMetadataAction action) {
        super(client, action, new UpdateMetadataRequest());
    }

    /**
     * Every setter mutates the request created in the constructor and returns this; calling one
     * twice keeps only the last value.
     */
    public DataMetadataRequestBuilder setNodeIds(String... targetNodeIds) {
        request.nodesIds(targetNodeIds);

        return this;
    }

    @Override
    public DataMetadataRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);

        return this;
    }

    public DataMetadataRequestBuilder setDataId(DataId dataId) {
        request.setDataId(dataId);

        return this;
    }

    public DataMetadataRequestBuilder setTimeout(TimeValue timeout) {
        request.timeout(timeout);

        return this;
    }

    @Override
    public JobIdHolder<?> jobIdHolder() {
        return super.request();
    }
}
