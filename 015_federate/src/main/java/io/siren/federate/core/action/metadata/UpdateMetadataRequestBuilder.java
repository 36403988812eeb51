/*
 * Chained builder over a single UpdateMetadataRequest that starts without node ids. nodeIds,
 * setJobId and setDataId write straight into that request and return the builder, so the last call
 * of each setter wins.
 */
package io.siren.federate.core.action.metadata;

import io.siren.federate.core.action.builder.JobIdBuilder;
import io.siren.federate.core.action.builder.JobIdSettable;
import io.siren.federate.core.action.data.DataEntryResponse;
import io.siren.federate.core.io.spi.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class UpdateMetadataRequestBuilder extends ActionRequestBuilder<UpdateMetadataRequest, DataEntryResponse> implements JobIdSettable<UpdateMetadataRequestBuilder> {

    public UpdateMetadataRequestBuilder(final ElasticsearchClient client, final UpdateMetadataAction action) {
        super(client, action, new UpdateMetadataRequest());
    }

    public UpdateMetadataRequestBuilder nodeIds(final String... targetNodeIds) {
        request.nodesIds(targetNodeIds);
        return this;
    }

    @Override
    public UpdateMetadataRequestBuilder setJobId(final String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public UpdateMetadataRequestBuilder setDataId(final DataId dataId) {
        request.setDataId(dataId);
        return this;
    }

    /**
     * Returns the wrapped request rather than a copy, so any job id set through it changes the
     * request this builder will send.
     */
    @Override
    public JobIdBuilder getJobIdBuilder() {
        return super.request();
    }
}
