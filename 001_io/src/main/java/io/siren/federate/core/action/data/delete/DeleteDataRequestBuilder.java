/*
 * Fluent builder for a DeleteDataRequest that names the target nodes, job, data id and timeout.
 * build exposes the filled request as a DataActionRequest for code shared with the other data
 * builders.
 */
package io.siren.federate.core.action.data.delete;

import io.siren.federate.core.action.data.CreateDataResponse;
import io.siren.federate.core.action.support.DataActionRequest;
import io.siren.federate.core.action.support.TargetedRequestBuilder;
import io.siren.federate.core.io.data.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

public class DeleteDataRequestBuilder extends ActionRequestBuilder<DeleteDataRequest, CreateDataResponse>
    implements TargetedRequestBuilder<DeleteDataRequestBuilder> {

    public DeleteDataRequestBuilder(ElasticsearchClient client, DataDeleteActionType action) {
        super(client, action, new DeleteDataRequest());
    }

    /**
     * Setters write into the single request made in the constructor and return this for chaining;
     * a repeated call replaces the earlier value.
     */
    public DeleteDataRequestBuilder setNodeIds(String... targetNodeIds) {
        request.nodesIds(targetNodeIds);

        return this;
    }

    @Override
    public DeleteDataRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);

        return this;
    }

    public DeleteDataRequestBuilder setDataId(DataId dataId) {
        request.setDataId(dataId);

        return this;
    }

    public DeleteDataRequestBuilder setTimeout(TimeValue timeout) {
        request.timeout(timeout);

        return this;
    }

    @Override
    public DataActionRequest build() {
        return (DataActionRequest) super.request();
    }
}
