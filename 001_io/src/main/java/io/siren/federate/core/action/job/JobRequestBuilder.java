/*
 * Chainable builder for a CleanJobsNodesRequest that takes several job ids at once, along with
 * target nodes and a timeout, writing each value into the single request made in the constructor.
 */
package io.siren.federate.core.action.job;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.TimeValue;

public class JobRequestBuilder extends ActionRequestBuilder<CleanJobsNodesRequest, CleanJobResponse> {

    public JobRequestBuilder(ElasticsearchClient client, CleanJobAction action) {
        super(client, action, new CleanJobsNodesRequest());
    }

    public final JobRequestBuilder setNodeIds(String... nodeIds) {
        request.nodesIds(nodeIds);
        return this;
    }

    /**
     * Varargs, so one call can name any number of jobs to clean.
     */
    public final JobRequestBuilder setJobIds(String... jobIds) {
        request.setJobIds(jobIds);
        return this;
    }

    public final JobRequestBuilder setTimeout(TimeValue timeout) {
        request.timeout(timeout);
        return this;
    }
}
