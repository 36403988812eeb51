/*
 * Carries one job lookup to a single node. The stream constructor reads the fields in the same
 * order that writeTo writes them, so both must change together. The type travels as its string id
 * and is rebuilt with JobType.fromId.
 */
package io.siren.federate.connector.action.job.get;

import io.siren.federate.connector.job.JobType;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.transport.TransportRequest;

/**
 * Per-node copy of the job id and type of a GetJobRequest.
 */
public class GetJobNodeRequest extends TransportRequest {
    private final String jobId;
    private final JobType jobType;

    public GetJobNodeRequest(final String jobId, final JobType jobType) {
        this.jobId = jobId;
        this.jobType = jobType;
    }

    public GetJobNodeRequest(final StreamInput in) throws IOException {
        super(in);
        this.jobId = in.readString();
        this.jobType = JobType.fromId(in.readString());
    }

    public String getJobId() {
        return jobId;
    }

    public JobType getJobType() {
        return jobType;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(jobId);
        // getId is called directly on jobType, so jobType must be set before the request is
        // written. Unlike the nodes-level request, both fields here are written as required
        // strings.
        out.writeString(jobType.getId());
    }
}
