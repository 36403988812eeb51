package io.siren.federate.core.action.data.metadata;

import io.siren.federate.core.action.data.CreateDataResponse;
import io.siren.federate.core.action.support.DataActionRequest;
import io.siren.federate.core.action.support.TargetedRequestBuilder;
import io.siren.federate.core.io.data.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

/**
 * Builder for MetadataRequest. Its response type is CreateDataResponse, the same type the create
 * builder uses.
 */
public class DataMetadataRequestBuilder extends ActionRequestBuilder<MetadataRequest, CreateDataResponse>
    implements TargetedRequestBuilder<DataMetadataRequestBuilder> {

    public DataMetadataRequestBuilder(ElasticsearchClient client, MetadataAction action) {
        super(client, action, new MetadataRequest());
    }

    public DataMetadataRequestBuilder setNodeIds(String... targetNodeIds) {
        request.nodesIds(targetNodeIds);

        return this;
    }

    @Override
    public DataMetadataRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);

        return this;
    }

    public DataMetadataRequestBuilder setDataId(DataId dataId) {
        request.setDataId(dataId);

        return this;
    }

    public DataMetadataRequestBuilder setTimeout(TimeValue timeout) {
        request.timeout(timeout);

        return this;
    }

    @Override
    public DataActionRequest build() {
        // Returns the builder's own request instance, so a setter called after build still changes
        // it.
        return (DataActionRequest) super.request();
    }
}
