/*
 * The request's fields come from setters, from REST parameters or from the transport stream.
 * writeTo writes the superclass fields, the type id, the job id, the state id and then the two
 * start-time bounds. The StreamInput constructor reads them back in exactly that order. The job
 * type and state travel as their string ids and are resolved again on read. validate keeps the
 * superclass checks and adds an error when no type is set.
 */
package io.siren.federate.connector.action.job.searchjoblog;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchRequest;
import io.siren.federate.connector.job.JobQueryBuilder;
import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;

/**
 * Searches the job log of one job type, optionally narrowed to a job id, a state and a range of
 * start times. An unset start time bound is JobQueryBuilder.UNSET.
 */
public class SearchJobLogRequest extends ConfigSearchRequest<SearchJobLogRequest> {

    /**
     * These names are the query parameters that the RestRequest constructor reads.
     */
    public static final String TYPE_PARAM = "type";
    public static final String ID_PARAM = "id";
    public static final String STATE_PARAM = "state";
    public static final String START_TIME_FROM_PARAM = "start_time_from";
    public static final String START_TIME_TO_PARAM = "start_time_to";

    private JobType jobType;
    private String jobId;
    private JobStatus.JobState state;
    /**
     * A bound that is never set keeps UNSET, both on the REST path, through the paramAsLong
     * default, and on the stream path.
     */
    private long startTimeFrom = JobQueryBuilder.UNSET;
    private long startTimeTo = JobQueryBuilder.UNSET;

    public SearchJobLogRequest() {
    }

    public SearchJobLogRequest(final RestRequest request) {
        super(request);
        this.jobType = JobType.fromId(request.param(TYPE_PARAM));
        this.jobId = request.param(ID_PARAM);
        // An unknown state id throws here, so a bad state parameter fails while the request is
        // built, before validate runs.
        this.state = stateForId(request.param(STATE_PARAM));
        this.startTimeFrom = request.paramAsLong(START_TIME_FROM_PARAM, JobQueryBuilder.UNSET);
        this.startTimeTo = request.paramAsLong(START_TIME_TO_PARAM, JobQueryBuilder.UNSET);
    }

    public SearchJobLogRequest(final StreamInput in) throws IOException {
        super(in);
        // The type is read as an optional string because writeTo writes null for an unset type.
        this.jobType = JobType.fromId(in.readOptionalString());
        this.jobId = in.readOptionalString();
        this.state = stateForId(in.readOptionalString());
        // Both bounds are plain longs and are always present on the stream, holding UNSET when not
        // given.
        this.startTimeFrom = in.readLong();
        this.startTimeTo = in.readLong();
    }

    /**
     * Null for a null id; an unknown id is rejected.
     */
    private static JobStatus.JobState stateForId(final String id) {
        if (id == null) {
            return null;
        }
        // Ids are compared with String.equals, so the match is exact and case-sensitive.
        for (final JobStatus.JobState state : JobStatus.JobState.all()) {
            if (state.getId().equals(id)) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown job state: [" + id + "].");
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        // A null type goes out as an absent string, so a round trip keeps it null.
        out.writeOptionalString(jobType == null ? null : jobType.getId());
        out.writeOptionalString(jobId);
        out.writeOptionalString(state == null ? null : state.getId());
        out.writeLong(startTimeFrom);
        out.writeLong(startTimeTo);
    }

    @Override
    protected SearchJobLogRequest self() {
        return this;
    }

    /**
     * The whole source is needed to read each status back.
     */
    @Override
    protected FetchSourceContext fetchSourceContext() {
        return FetchSourceContext.FETCH_SOURCE;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = super.validate();
        // The type is the only field required here; the job id, state and bounds may stay unset.
        if (jobType == null) {
            validationException = ValidateActions.addValidationError("[type] is missing.", validationException);
        }
        return validationException;
    }

    public JobType getJobType() {
        return jobType;
    }

    public SearchJobLogRequest setJobType(final JobType jobType) {
        this.jobType = jobType;
        return this;
    }

    public String getJobId() {
        return jobId;
    }

    public SearchJobLogRequest setJobId(final String jobId) {
        this.jobId = jobId;
        return this;
    }

    public JobStatus.JobState getState() {
        return state;
    }

    public SearchJobLogRequest setState(final JobStatus.JobState state) {
        this.state = state;
        return this;
    }

    public long getStartTimeFrom() {
        return startTimeFrom;
    }

    public SearchJobLogRequest setStartTimeFrom(final long startTimeFrom) {
        this.startTimeFrom = startTimeFrom;
        return this;
    }

    public long getStartTimeTo() {
        return startTimeTo;
    }

    public SearchJobLogRequest setStartTimeTo(final long startTimeTo) {
        this.startTimeTo = startTimeTo;
        return this;
    }
}
