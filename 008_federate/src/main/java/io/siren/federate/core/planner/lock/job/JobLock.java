/*
 * A lock resource owned by one job: it adds the owning job id to the inherited id. Both equals and
 * hashCode use the job id, so the same id under another job is a different lock.
 */
package io.siren.federate.core.planner.lock.job;

import java.util.Objects;

public class JobLock extends IndicesResource {
    private final String jobId;

    public JobLock(String id, String jobId) {
        super(id);
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof JobLock other) {
            return super.equals(other) && Objects.equals(this.jobId, other.jobId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), jobId);
    }

}
