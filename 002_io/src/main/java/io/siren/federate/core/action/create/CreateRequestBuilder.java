/*
 * Fluent builder for a create request. Each setter writes into the single CreateRequest made in
 * the constructor and returns the builder, so calls chain before the request is executed through
 * the client.
 */
package io.siren.federate.core.action.create;

import io.siren.federate.core.job.DataResponse;
import io.siren.federate.core.request.JobIdBuilder;
import io.siren.federate.core.request.JobIdAware;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.memory.ByteView;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class CreateRequestBuilder extends ActionRequestBuilder<CreateRequest, DataResponse>
        implements JobIdAware<CreateRequestBuilder> {

    public CreateRequestBuilder(ElasticsearchClient client, CreateAction action) {
        super(client, action, new CreateRequest());
    }


    /**
     * Chooses the nodes that will each receive a per-node Item; the ids are passed straight
     * through to the request.
     */
    public CreateRequestBuilder setNodesIds(String ... targetNodeIds) {
        request.nodesIds(targetNodeIds);
        return this;
    }

    @Override
    public CreateRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public CreateRequestBuilder setDataId(DataId dataId) {
        request.setDataId(dataId);
        return this;
    }

    /**
     * The view is stored by reference and is only turned into bytes when the request is
     * serialized.
     */
    public CreateRequestBuilder setSchema(ByteView schema) {
        request.setSchema(schema);
        return this;
    }

    @Override
    public JobIdBuilder<?> getJobIdBuilder() {
        // Exposes the built request through the JobIdBuilder interface.
        return super.request();
    }
}
