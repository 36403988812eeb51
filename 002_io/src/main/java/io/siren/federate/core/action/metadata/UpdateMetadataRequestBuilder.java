/*
 * Fluent builder for a metadata-update request. Each setter writes into the single
 * UpdateMetadataRequest made in the constructor and returns the builder, so node ids, job id and
 * data id chain before the request is executed through the client.
 */
package io.siren.federate.core.action.metadata;

import io.siren.federate.core.job.DataResponse;
import io.siren.federate.core.request.JobIdBuilder;
import io.siren.federate.core.request.JobIdAware;
import io.siren.federate.core.data.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class UpdateMetadataRequestBuilder extends
                                          ActionRequestBuilder<UpdateMetadataRequest, DataResponse>
        implements JobIdAware<UpdateMetadataRequestBuilder> {

    public UpdateMetadataRequestBuilder(ElasticsearchClient client, UpdateMetadataAction action) {
        super(client, action, new UpdateMetadataRequest());
    }


    /**
     * The ids are handed straight to the request and decide which nodes receive an update Item.
     */
    public UpdateMetadataRequestBuilder setNodesIds(String ... targetNodeIds) {
        request.nodesIds(targetNodeIds);
        return this;
    }

    @Override
    public UpdateMetadataRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    /**
     * Together with the job id, this is all that each node's Item carries.
     */
    public UpdateMetadataRequestBuilder setDataId(DataId dataId) {
        request.setDataId(dataId);
        return this;
    }

    @Override
    public JobIdBuilder<?> getJobIdBuilder() {
        // Returns the request typed as JobIdBuilder.
        return super.request();
    }
}
