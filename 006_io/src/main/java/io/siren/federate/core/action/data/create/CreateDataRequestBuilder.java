/*
 * Fluent builder for CreateDataRequest that starts from the no-argument request, which targets
 * data-role nodes. Each setter writes into that one request and returns the builder for chaining.
 * The builder exposes the same request through jobIdHolder for code that works with JobIdSetter.
 */
package io.siren.federate.core.action.data.create;

import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.action.request.JobIdHolder;
import io.siren.federate.core.action.request.JobIdSetter;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.ProjectField;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Fluent API for {@link CreateDataRequest}
 */
public class CreateDataRequestBuilder extends ActionRequestBuilder<CreateDataRequest, DataNodesResponse>
        implements JobIdSetter<CreateDataRequestBuilder> {
    public CreateDataRequestBuilder(ElasticsearchClient client, CreateDataAction action) {
        super(client, action, new CreateDataRequest());
    }

    /**
     * Target specific node ids to host the given data.
     * @param targetNodeIds the target remote node ids
     * @return this builder
     */
    public CreateDataRequestBuilder targetNodes(String... targetNodeIds) {
        // The ids go straight to the request's nodesIds setter, so the empty-array fallback in the
        // DataRequest constructor does not apply here.
        this.request.nodesIds(targetNodeIds);
        return this;
    }

    @Override
    public CreateDataRequestBuilder setJobId(String jobId) {
        this.request.setJobId(jobId);
        return this;
    }


    public CreateDataRequestBuilder setDataId(DataId dataId) {
        this.request.setDataId(dataId);
        return this;
    }

    public CreateDataRequestBuilder setPayload(ProjectField[] payload) {
        this.request.setFields(payload);
        return this;
    }

    @Override
    public JobIdHolder jobIdHolder() {
        // Returns the wrapped request itself, so a job id set through the holder lands on the
        // request this builder sends.
        return (JobIdHolder) super.request();
    }
}
