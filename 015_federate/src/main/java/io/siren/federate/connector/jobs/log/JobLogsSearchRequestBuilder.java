package io.siren.federate.connector.jobs.log;

import io.siren.federate.connector.action.job.searchjoblog.SearchJobLogRequest;
import io.siren.federate.connector.action.configdocument.search.ConfigSearchRequestBuilder;
import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Fluent builder for a job log search. Each setter changes the wrapped request and returns this
 * builder.
 */
public class JobLogsSearchRequestBuilder extends ConfigSearchRequestBuilder<JobLogsSearchRequestBuilder, SearchJobLogRequest, JobLogsResponse> {

    /**
     * Constructs a JobLogsSearchRequestBuilder.
     *
     * @param client The ElasticSearch client.
     * @param action The job logs search action type.
     */
    public JobLogsSearchRequestBuilder(final ElasticsearchClient client, final ActionType<JobLogsResponse> action) {
        super(client, action, new SearchJobLogRequest());
    }

    @Override
    public JobLogsSearchRequestBuilder self() {
        return this;
    }

    public JobLogsSearchRequestBuilder setJobType(final JobType type) {
        request.setJobType(type);
        return this;
    }

    public JobLogsSearchRequestBuilder setJobId(final String jobId) {
        request.setJobId(jobId);
        return this;
    }

    /**
     * Sets the state of the job.
     *
     * <p>The null value is allowed. In such a case, all states are searched.
     *
     * @param state The state of the job, or null for all.
     * @return This object - for easy chaining of calls.
     */
    public JobLogsSearchRequestBuilder setState(final JobStatus.JobState state) {
        request.setState(state);
        return this;
    }

    /**
     * Sets the time when the job was started.
     *
     * <p>This is the start of this search time interval. The null value is allowed and is equivalent to '-oo'.
     *
     * @param startTimeFrom The time when the job was started, or null for '-oo'.
     * @return This object - for easy chaining of calls.
     */
    public JobLogsSearchRequestBuilder setStartTimeFrom(final Long startTimeFrom) {
        // -1 marks an open bound, so null is stored as -1, and an explicit -1 means the same. For
        // example, (500, null) searches jobs started from 500 on.
        request.setStartTimeFrom(startTimeFrom == null ? -1 : startTimeFrom);
        return this;
    }

    /**
     * Sets the time when the job was started.
     *
     * <p>This is the end of this search time interval. The null value is allowed and is equivalent to '+oo'.
     *
     * @param startTimeTo The time when the job was started, or null for '+oo'.
     * @return This object - for easy chaining of calls.
     */
    public JobLogsSearchRequestBuilder setStartTimeTo(final Long startTimeTo) {
        // Uses the same -1 marker as the lower bound; here it means no upper limit.
        request.setStartTimeTo(startTimeTo == null ? -1 : startTimeTo);
        return this;
    }
}
