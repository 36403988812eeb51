/*
 * Fluent builder for DeleteDataRequest that sets the target nodes, job id and data id on the
 * request made in the constructor and returns itself after each call. It has no payload setter,
 * because the delete request carries only the two ids.
 */
package io.siren.federate.core.data.action.delete;

import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.request.JobIdAware;
import io.siren.federate.core.request.JobIdBuilder;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class DeleteDataRequestBuilder extends ActionRequestBuilder<DeleteDataRequest, DataNodesResponse> implements JobIdAware<DeleteDataRequestBuilder> {

    public DeleteDataRequestBuilder(ElasticsearchClient client,
                                    DeleteDataAction action) {
        // The empty varargs call means the request targets data-role nodes until setNodeIds is
        // used.
        super(client, action, new DeleteDataRequest());
    }

    public DeleteDataRequestBuilder setNodeIds(String... targetNodeIds) {
        request.nodesIds(targetNodeIds);
        return this;
    }

    @Override
    public DeleteDataRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public DeleteDataRequestBuilder setDataId(DataId dataId){
        request.setDataId(dataId);
        return this;
    }

    @Override
    public JobIdBuilder getJobIdBuilder() {
        // Gives JobIdAware callers the request itself, which implements JobIdBuilder.
        return super.request();
    }
}
