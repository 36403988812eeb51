/*
 * Fluent builder for a delete request. Each setter writes into the single DeleteRequest2 created
 * in the constructor and returns the builder, so node ids, job id and data id can be chained
 * before execution.
 */
package io.siren.federate.core.action.delete;

import io.siren.federate.core.job.DataResponse;
import io.siren.federate.core.request.JobIdBuilder;
import io.siren.federate.core.request.JobIdAware;
import io.siren.federate.core.data.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class DeleteRequestBuilder extends ActionRequestBuilder<DeleteRequest2, DataResponse>
        implements JobIdAware<DeleteRequestBuilder> {

    public DeleteRequestBuilder(ElasticsearchClient client, DeleteAction action) {
        super(client, action, new DeleteRequest2());
    }


    /**
     * The ids are passed straight to the request and decide which nodes receive a delete Item.
     */
    public DeleteRequestBuilder setNodesIds(String ... targetNodeIds) {
        request.nodesIds(targetNodeIds);
        return this;
    }

    @Override
    public DeleteRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public DeleteRequestBuilder setDataId(DataId dataId) {
        request.setDataId(dataId);
        return this;
    }

    @Override
    public JobIdBuilder<?> getJobIdBuilder() {
        // Returns the request typed as JobIdBuilder.
        return super.request();
    }
}
