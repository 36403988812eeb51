/*
 * Fluent builder for an init-job nodes request. It sets the target nodes, the single job id and
 * the timeout, then sends the request as the init-job action.
 */
package io.siren.federate.core.action.job;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

public class InitJobRequestBuilder extends ActionRequestBuilder<InitJobsNodesRequest, InitJobsNodesResponse> {

    public InitJobRequestBuilder(ElasticsearchClient client) {
        super(client, InitJobAction.INSTANCE, new InitJobsNodesRequest());
    }

    /**
     * Replaces the node selection that the request's default constructor set.
     */
    public final InitJobRequestBuilder setNodeIds(String... nodeIds) {
        request.nodesIds(nodeIds);
        return this;
    }

    public final InitJobRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public final InitJobRequestBuilder setTimeout(TimeValue timeout) {
        this.request.timeout(timeout);
        return this;
    }
}
