/*
 * Fluent builder for a DataTransferRequest: target nodes, job id, data id, source id and packet,
 * each forwarded to the request, and each setter returns the builder for chaining. The request
 * starts with no node ids and no allocator, and targetNodes fills in the nodes later.
 */
package io.siren.federate.core.data.transfer;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.job.DataResponse;
import io.siren.federate.core.request.JobIdBuilder;
import io.siren.federate.core.request.JobIdAware;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class DataTransferRequestBuilder
    extends ActionRequestBuilder<DataTransferRequest, DataResponse>
    implements JobIdAware<DataTransferRequestBuilder>
{
    public DataTransferRequestBuilder(ElasticsearchClient client, DataTransferAction action) {
        super(client, action, new DataTransferRequest());
    }

    public DataTransferRequestBuilder targetNodes(String... targetNodeIds) {
        request.nodesIds(targetNodeIds);
        return this;
    }

    @Override
    public DataTransferRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public DataTransferRequestBuilder setDataId(DataId dataId) {
        request.setDataId(dataId);
        return this;
    }

    public DataTransferRequestBuilder setSourceId(String sourceId) {
        request.setSourceId(sourceId);
        return this;
    }

    public DataTransferRequestBuilder setPacket(MultiPacket packet) {
        request.setPacket(packet);
        return this;
    }

    @Override
    public JobIdBuilder<?> getJobIdBuilder() {
        return super.request();
    }
}
