/*
 * One node's answer to a job init, giving back the job id along with the responding node. The
 * stream constructor reads the id after the node fields, in the same order writeTo writes them.
 */
package io.siren.federate.core.action.job;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class InitJobNodeResponse extends BaseNodeResponse {

    private final String jobId;

    public InitJobNodeResponse(DiscoveryNode node, String jobId) {
        super(node);
        this.jobId = jobId;
    }

    public InitJobNodeResponse(StreamInput in) throws IOException {
        super(in);
        this.jobId = in.readString();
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
