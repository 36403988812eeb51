/*
 * Fluent builder for TransferDataRequest: each with* method sets one field on the request it
 * wraps, which starts out empty, and returns the builder so calls can be chained before the
 * request is executed.
 */
package io.siren.federate.core.action.packet;

import io.siren.federate.core.action.builder.JobIdBuilder;
import io.siren.federate.core.action.builder.JobIdSettable;
import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.io.cache.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class TransferDataRequestBuilder extends ActionRequestBuilder<TransferDataRequest, DataNodesResponse> implements JobIdSettable<TransferDataRequestBuilder> {

    public TransferDataRequestBuilder(ElasticsearchClient client, DataTransferAction action) {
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

    /**
     * The builder stores the given ref-counted wrapper itself on the request; it does not take an
     * extra reference.
     */
    public TransferDataRequestBuilder withDataPacket(RefCountedPackets packet) {
        request.withDataPacket(packet);
        return this;
    }

    @Override
    public JobIdBuilder getJobIdBuilder() {
        return super.request();
    }
}
