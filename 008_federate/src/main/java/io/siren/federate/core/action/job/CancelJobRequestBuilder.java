/*
 * Builds a job cancel request whose only setting is the opaque id to match, and sends it as the
 * cancel-job action.
 */
package io.siren.federate.core.action.job;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.admin.cluster.node.tasks.list.ListTasksResponse;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class CancelJobRequestBuilder extends ActionRequestBuilder<CancelJobRequest, ListTasksResponse> {

    protected CancelJobRequestBuilder(ElasticsearchClient client) {
        super(client, CancelJobAction.INSTANCE, new CancelJobRequest());
    }

    /**
     * Returns the builder so that calls can be chained.
     */
    public CancelJobRequestBuilder setOpaqueId(String xOpaqueId) {
        request.setOpaqueId(xOpaqueId);
        return this;
    }
}
