/*
 * Builds a RunningJobsRequest through the client and action given at construction. setJobType
 * writes the type into that request and returns the builder, so calls can be chained before the
 * request is executed.
 */
package io.siren.federate.connector.action.job.runningjobs;

import io.siren.federate.connector.job.JobType;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Builds a request for the running jobs of one type.
 */
public class GetRunningJobsRequestBuilder extends ActionRequestBuilder<RunningJobsRequest, RunningJobsResponse> {

    public GetRunningJobsRequestBuilder(final ElasticsearchClient client, final ActionType<RunningJobsResponse> action) {
        super(client, action, new RunningJobsRequest());
    }

    public GetRunningJobsRequestBuilder setJobType(final JobType jobType) {
        request.setJobType(jobType);
        return this;
    }
}
