/*
 * Chainable builder for an InitJobsNodesRequest naming the nodes, the job id and a timeout; each
 * setter writes into the one request made in the constructor and returns this.
 */
package io.siren.federate.core.action.job;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

public class JobOpRequestBuilder extends ActionRequestBuilder<InitJobsNodesRequest, InitJobsNodesResponse> {

    public JobOpRequestBuilder(ElasticsearchClient client, InitJobAction action) {
        super(client, action, new InitJobsNodesRequest());
    }

    /**
     * The setters are final, so subclasses cannot change how the request is filled.
     */
    public final JobOpRequestBuilder setNodeIds(String... nodeIds) {
        request.nodesIds(nodeIds);
        return this;
    }

    public final JobOpRequestBuilder setJobId(String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public final JobOpRequestBuilder setTimeout(TimeValue timeout) {
        request.timeout(timeout);
        return this;
    }
}
