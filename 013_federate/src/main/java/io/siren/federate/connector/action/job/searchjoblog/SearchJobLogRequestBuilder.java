/*
 * Fluent builder for a job log search. Each setter writes one filter into the SearchJobLogRequest
 * created in the constructor and returns the builder, so calls can be chained.
 * TransportSearchJobLogAction later turns these filters into a JobQueryBuilder query.
 */
package io.siren.federate.connector.action.job.searchjoblog;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchRequestBuilder;
import io.siren.federate.connector.job.JobQueryBuilder;
import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class SearchJobLogRequestBuilder extends ConfigSearchRequestBuilder<SearchJobLogRequestBuilder, SearchJobLogRequest, SearchJobLogResponse> {
    public SearchJobLogRequestBuilder(ElasticsearchClient client, ActionType<SearchJobLogResponse> action) {
        super(client, action, new SearchJobLogRequest());
    }

    @Override
    public SearchJobLogRequestBuilder self() {
        return this;
    }

    public SearchJobLogRequestBuilder setJobType(final JobType type) {
        request.setJobType(type);
        return this;
    }

    public SearchJobLogRequestBuilder setJobId(final String jobId) {
        request.setJobId(jobId);
        return this;
    }

    public SearchJobLogRequestBuilder setState(final JobStatus.JobState state) {
        request.setState(state);
        return this;
    }

    public SearchJobLogRequestBuilder setStartTimeFrom(final Long startTimeFrom) {
        // A null bound is stored as JobQueryBuilder.UNSET rather than null, and setStartTimeTo
        // follows the same rule, so the request never holds a null time bound.
        request.setStartTimeFrom(startTimeFrom == null ? JobQueryBuilder.UNSET : startTimeFrom);
        return this;
    }

    public SearchJobLogRequestBuilder setStartTimeTo(final Long startTimeTo) {
        request.setStartTimeTo(startTimeTo == null ? JobQueryBuilder.UNSET : startTimeTo);
        return this;
    }
}
