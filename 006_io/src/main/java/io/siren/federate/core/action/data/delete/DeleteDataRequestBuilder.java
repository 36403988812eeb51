/*
 * Fluent builder for DeleteDataRequest that starts from the no-argument request, which targets
 * data-role nodes. It sets the target nodes, job id and data id on that one request and returns
 * the builder for chaining. The same request is also reachable through jobIdHolder.
 */
package io.siren.federate.core.action.data.delete;

import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.action.request.JobIdHolder;
import io.siren.federate.core.action.request.JobIdSetter;
import io.siren.federate.core.io.cache.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class DeleteDataRequestBuilder extends ActionRequestBuilder<DeleteDataRequest, DataNodesResponse>
        implements JobIdSetter<DeleteDataRequestBuilder> {
    public DeleteDataRequestBuilder(ElasticsearchClient client, DeleteDataAction action) {
        super(client, action, new DeleteDataRequest());
    }

    /**
     * Target specific node ids holding the given data.
     * @param targetNodeIds the target remote node ids
     * @return this builder
     */
    public DeleteDataRequestBuilder targetNodes(String... targetNodeIds) {
        // The ids go straight to the request's nodesIds setter, so the empty-array fallback in the
        // DataRequest constructor does not apply here.
        this.request.nodesIds(targetNodeIds);
        return this;
    }

    @Override
    public DeleteDataRequestBuilder setJobId(String jobId) {
        this.request.setJobId(jobId);
        return this;
    }


    public DeleteDataRequestBuilder setDataId(DataId dataId) {
        this.request.setDataId(dataId);
        return this;
    }
    @Override
    public JobIdHolder jobIdHolder() {
        // Returns the wrapped request itself, so a job id set through the holder lands on the
        // request this builder sends.
        return (JobIdHolder) super.request();
    }
}
