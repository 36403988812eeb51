/*
 * Reply returned by the scheduler register and unregister actions, echoing the job id and type of
 * the affected job. It crosses the wire as two strings, the id and then the type's id, and the
 * stream constructor reads them back in the same order.
 */
package io.siren.federate.connector.action.scheduler;

import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class JobResponse extends ActionResponse implements ToXContentObject {

    private final String jobId;
    private final JobType jobType;

    public JobResponse(String jobId, JobType jobType) {
        this.jobId = jobId;
        this.jobType = jobType;
    }

    public JobResponse(StreamInput in) throws IOException {
        super(in);
        jobId = in.readString();
        // The type is rebuilt from its string id, mirroring what writeTo sends.
        jobType = JobType.fromId(in.readString());
    }

    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(jobId);
        out.writeString(jobType.getId());
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder xContentBuilder, ToXContent.Params params) throws IOException {
        return null;
    }

    /**
     * Equality and hashCode both use only id and type, so two replies for the same job compare
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof JobResponse == false) {
            return false;
        }

        JobResponse o = (JobResponse) other;
        return Objects.equals(jobId, o.jobId)
                && Objects.equals(jobType, o.jobType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(jobId, jobType);
    }
}
