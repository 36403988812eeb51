/*
 * Merged result of a job init across nodes. The parent holds the per-node answers, the failed
 * nodes and the cluster name, and this class adds the job id that was set up. The job id is
 * written after the parent's fields. The list of node answers is written as a collection and read
 * back with InitJobNodeResponse's stream constructor.
 */
package io.siren.federate.core.action.job;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class InitJobsNodesResponse extends BaseNodesResponse<InitJobNodeResponse> {

    private final String jobId;

    /**
     * This constructor is package-private, so it can only be called directly from this package,
     * for example by the transport action.
     */
    InitJobsNodesResponse(String jobId, ClusterName clusterName, List<InitJobNodeResponse> nodes, List<FailedNodeException> failureList) {
        super(clusterName, nodes, failureList);
        this.jobId = jobId;
    }

    public InitJobsNodesResponse(StreamInput in) throws IOException {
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

    @Override
    protected List<InitJobNodeResponse> readNodesFrom(StreamInput in) throws IOException {
        return in.readCollectionAsList(InitJobNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<InitJobNodeResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }
}
