package io.siren.federate.connector.jobs.node;

import io.siren.federate.connector.job.JobType;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Fluent builder of a JobsRequest, which lists the running jobs of one type.
 */
public class JobStatusRequestBuilder extends ActionRequestBuilder<JobsRequest, JobsNodesResponse> {

    public JobStatusRequestBuilder(ElasticsearchClient client, ActionType<JobsNodesResponse> action) {
        super(client, action, new JobsRequest());
    }

    public JobStatusRequestBuilder setJobType(JobType jobType) {
        request.setJobType(jobType);
        return this;
    }
}
