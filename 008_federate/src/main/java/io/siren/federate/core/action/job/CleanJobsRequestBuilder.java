/*
 * Fluent builder for a clean-jobs nodes request. It sets the target nodes, job ids and timeout,
 * then sends the request as the clean-job action. Each setter returns the builder for chaining.
 */
package io.siren.federate.core.action.job;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

public class CleanJobsRequestBuilder extends ActionRequestBuilder<CleanJobsNodesRequest, CleanJobResponse> {

    public CleanJobsRequestBuilder(ElasticsearchClient client) {
        super(client, CleanJobAction.INSTANCE, new CleanJobsNodesRequest());
    }

    /**
     * Replaces the node selection that the request's default constructor set.
     */
    public final CleanJobsRequestBuilder setNodeIds(String... nodeIds) {
        request.nodesIds(nodeIds);
        return this;
    }

    public final CleanJobsRequestBuilder setJobIds(String... jobIds) {
        request.setJobIds(jobIds);
        return this;
    }

    public final CleanJobsRequestBuilder setTimeout(TimeValue timeout) {
        this.request.timeout(timeout);
        return this;
    }
}
