/*
 * Per-node request that carries the id of the job to set up. The id is written after the parent's
 * fields, and the stream constructor reads it back in that order.
 */
package io.siren.federate.core.action.job;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.transport.TransportRequest;

public class InitJobRequest extends TransportRequest {

    private String jobId;

    public InitJobRequest(String jobId) {
        this.jobId = jobId;
    }

    public InitJobRequest(StreamInput in) throws IOException {
        super(in);
        jobId = in.readString();
    }

    public String getJobId() {
        return jobId;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(jobId);
    }
}
