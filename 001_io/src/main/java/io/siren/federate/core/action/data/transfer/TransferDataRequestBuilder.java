/*
 * Chains setters that fill one TransferDataRequest with its target nodes, job id, data id, source
 * id, packets and timeout. It then exposes the request as a JobIdHolder for job-id handling that
 * needs no concrete request type.
 */
package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.action.request.JobIdHolder;
import io.siren.federate.core.action.request.JobIdSetter;
import io.siren.federate.core.io.cache.DataId;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

/**
 * Builder for TransferDataRequest, which adds a source id and a data packet to the usual node, job
 * and data ids.
 */
public class TransferDataRequestBuilder extends ActionRequestBuilder<TransferDataRequest, DataNodesResponse>
    implements JobIdSetter<TransferDataRequestBuilder> {

    public TransferDataRequestBuilder(ElasticsearchClient client, DataTransferAction action) {
        super(client, action, new TransferDataRequest());
    }

    /**
     * Setters write into the request created in the constructor and return this; a later call
     * replaces an earlier value.
     */
    public TransferDataRequestBuilder setNodeIds(String... targetNodeIds) {
        request.nodesIds(targetNodeIds);

        return this;
    }

    @Override
    public TransferDataRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);

        return this;
    }

    public TransferDataRequestBuilder setDataId(DataId dataId) {
        request.setDataId(dataId);

        return this;
    }

    public TransferDataRequestBuilder setSourceId(String sourceId) {
        request.setSourceId(sourceId);

        return this;
    }

    /**
     * The method name is singular, but the value goes to setPackets; the builder keeps no
     * reference of its own to the packets.
     */
    public TransferDataRequestBuilder setPacket(RefCountedPackets packet) {
        request.setPackets(packet);

        return this;
    }

    public TransferDataRequestBuilder setTimeout(TimeValue timeout) {
        request.timeout(timeout);

        return this;
    }

    @Override
    public JobIdHolder<?> jobIdHolder() {
        return super.request();
    }
}
