/*
 * Per-node request that carries the ids of the jobs to clean. The stream constructor reads the
 * array after the parent's fields, in the order writeTo writes them.
 */
package io.siren.federate.core.action.job;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.transport.TransportRequest;

public class CleanJobRequest extends TransportRequest {

    private final String[] jobIds;

    public CleanJobRequest(String[] jobIds) {
        this.jobIds = jobIds;
    }

    public CleanJobRequest(StreamInput in) throws IOException {
        super(in);
        this.jobIds = in.readStringArray();
    }

    public String[] getJobIds() {
        return jobIds;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeStringArray(jobIds);
    }
}
