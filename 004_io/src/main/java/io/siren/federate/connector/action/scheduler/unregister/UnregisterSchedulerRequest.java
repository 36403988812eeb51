/*
 * Request that names a scheduled job to unregister by id, optional version and job type. Fields,
 * serialization and accessors come from AbstractSchedulerRequest; this class adds value equality
 * over those three fields.
 */
package io.siren.federate.connector.action.scheduler.unregister;

import io.siren.federate.connector.action.scheduler.AbstractSchedulerRequest;
import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;

public class UnregisterSchedulerRequest extends AbstractSchedulerRequest<UnregisterSchedulerRequest> {

    public UnregisterSchedulerRequest() {
        super();
    }

    public UnregisterSchedulerRequest(String id, @Nullable Long version, JobType jobType) {
        super(id, version, jobType);
    }

    public UnregisterSchedulerRequest(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public boolean equals(Object other) {

        // The instanceof check also rejects null, so equals(null) returns false.
        if (!(other instanceof UnregisterSchedulerRequest))
            return false;

        UnregisterSchedulerRequest o = (UnregisterSchedulerRequest) other;
        // Two requests are equal only when id, version and job type all match. Version may be
        // null, and Objects.equals treats two nulls as equal.
        return Objects.equals(getId(), o.getId())
                && Objects.equals(getVersion(), o.getVersion())
                && Objects.equals(getJobType(), o.getJobType());
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal requests always get equal hash codes.
        return Objects.hash(getId(), getVersion(), getJobType());
    }
}
