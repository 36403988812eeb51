/*
 * Chained builder over a single DeleteDataRequest that starts with no node ids. nodeIds, setJobId
 * and setDataId write straight into that request and return the builder, so calls can come in any
 * order and the last call of each setter wins.
 */
package io.siren.federate.core.action.delete;

import io.siren.federate.core.action.builder.JobIdBuilder;
import io.siren.federate.core.action.builder.JobIdSettable;
import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.io.cache.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class DeleteDataRequestBuilder extends ActionRequestBuilder<DeleteDataRequest, DataNodesResponse> implements JobIdSettable<DeleteDataRequestBuilder> {

    public DeleteDataRequestBuilder(final ElasticsearchClient client, final DeleteDataAction action) {
        super(client, action, new DeleteDataRequest());
    }

    public DeleteDataRequestBuilder nodeIds(final String... targetNodeIds) {
        request.nodesIds(targetNodeIds);
        return this;
    }

    @Override
    public DeleteDataRequestBuilder setJobId(final String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public DeleteDataRequestBuilder setDataId(final DataId dataId) {
        request.setDataId(dataId);
        return this;
    }

    /**
     * Returns the wrapped request itself rather than a copy, so a job id set through it changes
     * the request this builder sends.
     */
    @Override
    public JobIdBuilder getJobIdBuilder() {
        return super.request();
    }
}
