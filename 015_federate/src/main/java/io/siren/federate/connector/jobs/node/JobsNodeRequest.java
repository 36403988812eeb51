package io.siren.federate.connector.jobs.node;

import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Request sent to each targeted node. It carries only the job type to list.
 */
public class JobsNodeRequest extends TransportRequest {
    /** Current job type. */
    private JobType jobType;

    /**
     * Constructs a JobsNodeRequest.
     */
    public JobsNodeRequest() {
    }

    /**
     * Constructs a JobsNodeRequest.
     *
     * @param jobType The job type.
     */
    public JobsNodeRequest(final JobType jobType) {
        this.jobType = jobType;
    }

    /**
     * Constructs a JobsNodeRequest from an instance of {@link StreamInput}.
     *
     * @param in A StreamInput.
     * @throws IOException If an IOException occurs.
     */
    public JobsNodeRequest(final StreamInput in) throws IOException {
        super(in);
        // Mirrors writeTo: the type follows the base fields as an optional string.
        jobType = JobType.fromId(in.readOptionalString());
    }

    public JobType getJobType() {
        return jobType;
    }

    public JobsNodeRequest setJobType(JobType type) {
        this.jobType = type;
        return this;
    }

   @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(jobType == null ? null : jobType.getId());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof JobsNodeRequest o)) {
            return false;
        }

        // Two requests are equal when their job types are equal.
        return Objects.equals(getJobType(), o.getJobType());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getJobType());
    }
}
