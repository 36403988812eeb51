/*
 * Scoped key for a job, identified by a byte id plus the job id string. Two keys are equal only
 * when both parts match, and the hash mixes both parts.
 */
package io.siren.federate.core.planner.aqp.scope.keys;

import java.util.Objects;

import org.elasticsearch.common.bytes.BytesReference;

public class JobKey extends ScopedKey<BytesReference> {

    private final String jobId;

    public JobKey(BytesReference id, String jobId) {
        super(id);
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof JobKey)) {
            return false;
        }

        return super.equals(obj) && Objects.equals(jobId, ((JobKey) obj).jobId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), jobId);
    }

}
