/*
 * Fluent builder for a TransferDataRequest. Each setter writes into the wrapped request and
 * returns the builder, so target nodes, job id, data id, source id and packet can be chained
 * before execution. validate rejects the request if the source id or the packet is left unset.
 */
package io.siren.federate.core.data.transfer;

import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.request.JobIdAware;
import io.siren.federate.core.request.JobIdBuilder;
import io.siren.federate.core.data.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * The {@link TransferDataAction}'s builder.
 */
public class TransferDataRequestBuilder extends ActionRequestBuilder<TransferDataRequest, DataNodesResponse> implements JobIdAware<TransferDataRequestBuilder> {
    public TransferDataRequestBuilder(ElasticsearchClient client, TransferDataAction action) {
        // The request starts with no target nodes, no source and no packet; withTargetNodes,
        // withSourceId and withDataPacket fill these in.
        super(client, action, new TransferDataRequest());
    }

    public TransferDataRequestBuilder withTargetNodes(String... targetNodeIds) {

        request.nodesIds(targetNodeIds);
        return this;
    }

    @Override
    public TransferDataRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public TransferDataRequestBuilder withDataId(DataId dataId) {
        request.setDataId(dataId);
        return this;
    }

    public TransferDataRequestBuilder withSourceId(String sourceId) {
        request.withSourceId(sourceId);
        return this;
    }

    public TransferDataRequestBuilder withDataPacket(BucketedDataPacket packet) {
        request.withDataPacket(packet);
        return this;
    }

    @Override
    public JobIdBuilder getJobIdBuilder() {
        // The cast works only because the wrapped request type is a JobIdBuilder.
        return (JobIdBuilder) super.request();
    }
}
