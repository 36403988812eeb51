/*
 * Request to register a job with the scheduler, adding a schedule string to the inherited job id,
 * version and type. The schedule is written after the inherited fields and read back in the same
 * place, so both stream methods must keep that order.
 */
package io.siren.federate.connector.action.scheduler.register;

import io.siren.federate.connector.action.scheduler.JobRequest;
import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

public class RegisterRequest extends JobRequest<RegisterRequest> {

    private String schedule;

    public RegisterRequest() {
    }

    public RegisterRequest(String jobId, @Nullable Long jobVersion, JobType jobType, String schedule) {
        super(jobId, jobVersion, jobType);
        this.schedule = schedule;
    }

    public RegisterRequest(StreamInput in) throws IOException {
        super(in);
        // Must come after super(in), since the base fields precede the schedule on the wire.
        schedule = in.readString();
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public String getSchedule() {
        return schedule;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(schedule);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof RegisterRequest == false) {
            return false;
        }

        RegisterRequest o = (RegisterRequest) other;
        // Equality covers id, version, type and schedule, matching the fields hashed below, so two
        // registrations differing only in schedule are distinct.
        return Objects.equals(getJobId(), o.getJobId())
                && Objects.equals(getJobVersion(), o.getJobVersion())
                && Objects.equals(getJobType(), o.getJobType())
                && Objects.equals(getSchedule(), o.getSchedule());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getJobId(), getJobVersion(), getJobType(), getSchedule());
    }
}
