/*
 * Fluent builder for CreateDataRequest. Each setter writes into the request made in the
 * constructor and returns the builder, so calls can be chained. The request starts with no node
 * ids, which targets data-role nodes unless setNodeIds passes other ids.
 */
package io.siren.federate.core.data.action.create;

import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.request.JobIdAware;
import io.siren.federate.core.request.JobIdBuilder;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class CreateDataRequestBuilder extends ActionRequestBuilder<CreateDataRequest, DataNodesResponse> implements JobIdAware<CreateDataRequestBuilder> {

    public CreateDataRequestBuilder(ElasticsearchClient client,
                                    CreateDataAction action) {
        // new CreateDataRequest() resolves to the varargs constructor with an empty array, which
        // selects data-role nodes.
        super(client, action, new CreateDataRequest());
    }

    public CreateDataRequestBuilder setNodeIds(String... targetNodeIds) {
        // Passes the ids straight to the request's nodesIds, in place of the default chosen by the
        // constructor.
        request.nodesIds(targetNodeIds);
        return this;
    }

    @Override
    public CreateDataRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public CreateDataRequestBuilder setDataId(DataId dataId){
        request.setDataId(dataId);
        return this;
    }

    public CreateDataRequestBuilder setFields(ProjectField[] fields){
        request.setFields(fields);
        return this;
    }

    @Override
    public JobIdBuilder getJobIdBuilder() {
        // Returns the request itself, which implements JobIdBuilder, so JobIdAware callers can set
        // the job id on it directly.
        return super.request();
    }
}
