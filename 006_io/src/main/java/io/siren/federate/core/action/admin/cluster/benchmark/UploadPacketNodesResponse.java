/*
 * Merged upload-packet result: the cluster name, the per-node replies and the per-node failures.
 * The replies are sent as a list of UploadPacketNodeResponse.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class UploadPacketNodesResponse extends BaseNodesResponse<UploadPacketNodeResponse> {

    public UploadPacketNodesResponse(ClusterName clusterName, List<UploadPacketNodeResponse> nodes, List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public UploadPacketNodesResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    protected List<UploadPacketNodeResponse> readNodesFrom(StreamInput in) throws IOException {
        // Decodes the node list with UploadPacketNodeResponse's stream constructor. This matches
        // writeNodesTo, which writes each element in list order, so the two must change together.
        return in.readCollectionAsList(UploadPacketNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<UploadPacketNodeResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }
}
