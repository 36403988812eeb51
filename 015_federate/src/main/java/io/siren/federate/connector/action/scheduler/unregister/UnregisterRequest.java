/*
 * Request to remove a scheduled job, carrying only the inherited id, version and type, so its
 * stream form is exactly the base class's.
 */
package io.siren.federate.connector.action.scheduler.unregister;

import io.siren.federate.connector.action.scheduler.JobRequest;
import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.core.Nullable;

public class UnregisterRequest extends JobRequest<UnregisterRequest> {

    /**
     * The no-argument form leaves all fields null, so id and type must be set before validate
     * accepts it.
     */
    public UnregisterRequest() {
    }

    public UnregisterRequest(String jobId, @Nullable Long jobVersion, JobType jobType) {
        super(jobId, jobVersion, jobType);
    }

    public UnregisterRequest(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof UnregisterRequest == false) {
            return false;
        }

        UnregisterRequest o = (UnregisterRequest) other;
        // Equality and the matching hashCode cover id, version and type, so two requests for the
        // same job but with different versions are unequal.
        return Objects.equals(getJobId(), o.getJobId())
                && Objects.equals(getJobVersion(), o.getJobVersion())
                && Objects.equals(getJobType(), o.getJobType());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getJobId(), getJobVersion(), getJobType());
    }
}
