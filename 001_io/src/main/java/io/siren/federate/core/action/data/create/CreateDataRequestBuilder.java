/*
 * Fluent builder that fills a CreateDataRequest with target nodes, job id, data id, field layout
 * and timeout. It then hands the request back through build for callers that work on the shared
 * DataActionRequest type.
 */
package io.siren.federate.core.action.data.create;

import io.siren.federate.core.action.data.CreateDataResponse;
import io.siren.federate.core.action.support.DataActionRequest;
import io.siren.federate.core.action.support.TargetedRequestBuilder;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.physical.PhysicalField;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

public class CreateDataRequestBuilder extends ActionRequestBuilder<CreateDataRequest, CreateDataResponse>
    implements TargetedRequestBuilder<CreateDataRequestBuilder> {

    public CreateDataRequestBuilder(ElasticsearchClient client, CreateDataAction action) {
        super(client, action, new CreateDataRequest());
    }

    /**
     * Each setter writes straight into the one request created in the constructor and returns
     * this, so calls chain and a later call overwrites an earlier value.
     */
    public CreateDataRequestBuilder setNodeIds(String... targetNodeIds) {
        request.nodesIds(targetNodeIds);

        return this;
    }

    @Override
    public CreateDataRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);

        return this;
    }

    public CreateDataRequestBuilder setDataId(DataId dataId) {
        request.setDataId(dataId);

        return this;
    }

    public CreateDataRequestBuilder setFields(PhysicalField[] fields) {
        request.setFields(fields);

        return this;
    }

    public CreateDataRequestBuilder setTimeout(TimeValue timeout) {
        request.timeout(timeout);
        return this;
    }

    @Override
    public DataActionRequest build() {
        return (DataActionRequest) super.request();
    }
}
