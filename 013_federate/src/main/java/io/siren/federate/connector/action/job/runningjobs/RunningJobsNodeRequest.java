/*
 * Carries the requested job type from the coordinating node to each node that is asked for its
 * running jobs. TransportGetRunningJobsAction builds it from the cluster request and decodes it on
 * the receiving node through the stream constructor. The type travels as an optional id, so a null
 * type can still be sent.
 */
package io.siren.federate.connector.action.job.runningjobs;

import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.transport.TransportRequest;

public class RunningJobsNodeRequest extends TransportRequest {
    private JobType jobType;

    public RunningJobsNodeRequest() {
        super();
    }

    public RunningJobsNodeRequest(final JobType jobType) {
        super();
        this.jobType = jobType;
    }

    /**
     * Must read in the same order that writeTo writes: first the base request fields, then the
     * optional type id.
     */
    public RunningJobsNodeRequest(final StreamInput in) throws IOException {
        super(in);
        this.jobType = JobType.fromId(in.readOptionalString());
    }

    public JobType getJobType() {
        return jobType;
    }

    public RunningJobsNodeRequest setJobType(final JobType jobType) {
        this.jobType = jobType;
        return this;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(jobType == null ? null : jobType.getId());
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof RunningJobsNodeRequest)) {
            return false;
        }
        final RunningJobsNodeRequest o = (RunningJobsNodeRequest) other;
        // Equality and the hash code depend only on the job type.
        return Objects.equals(getJobType(), o.getJobType());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getJobType());
    }

}
