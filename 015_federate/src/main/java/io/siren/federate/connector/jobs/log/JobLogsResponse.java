/*
 * Carries the result of a job-log search: a total hit count plus a map of job status documents
 * keyed by id, with paging and map handling inherited from ConfigSearchResponse. Each document
 * crosses the wire as its job type id string followed by the status body. The type read first
 * picks which status reader decodes the rest, so readDocument and writeDocument must stay in step.
 */
package io.siren.federate.connector.jobs.log;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchResponse;
import io.siren.federate.connector.job.JobStatusResponse;
import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

public class JobLogsResponse extends ConfigSearchResponse<JobStatusResponse> {

    /**
     * Constructs a JobLogsResponse.
     *
     * @param in A stream input.
     * @throws IOException On IO errors.
     */
    public JobLogsResponse(final StreamInput in) throws IOException {
        super(in);
    }

    /**
     * Constructs a JobLogsResponse.
     *
     * @param totalHits The total number of hits for the query which this response represents.
     * @param jobLogs The response items.
     */
    public JobLogsResponse(final int totalHits, final @Nullable Map<String, JobStatusResponse> jobLogs) {
        super(totalHits, jobLogs);
    }

    @Override
    protected JobStatusResponse readDocument(final String id, final StreamInput in) throws IOException {
        // The type id comes first because the status layout depends on the job type. If
        // JobType.fromId gives null for the id, the read stops with an IOException instead of
        // misparsing the following bytes.
        final String jobTypeString = in.readString();
        final JobType jobType = JobType.fromId(jobTypeString);
        if (jobType == null) {
            throw new IOException("Unknown job log type: " + jobTypeString);
        }
        return new JobStatusResponse(id, jobType.readStatus(in));
    }

    @Override
    protected void writeDocument(JobStatusResponse document, final StreamOutput out) throws IOException {
        final JobStatus status = document.getProperties();
        out.writeString(status.getType().getId());
        status.writeTo(out);
    }

    @Override
    public final boolean equals(Object other) {
        // Two responses are equal when the hit count and the id-to-document map match; hashCode
        // uses the same two values.
        if (!(other instanceof JobLogsResponse o)) {
            return false;
        }

        return (getTotalHits() == o.getTotalHits()) &&
               Objects.equals(getDocuments(), o.getDocuments());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getTotalHits(), getDocuments());
    }
}
