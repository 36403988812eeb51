package io.siren.federate.core.job;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Response of a data job action: one {@link NodeResponse} per node that did the operation, and the
 * failures of the others.
 */
public class DataResponse extends BaseNodesResponse<DataResponse.NodeResponse> {

    /**
     * An empty response of the local cluster.
     */
    public DataResponse() {
        this(ClusterName.DEFAULT, Collections.emptyList(), Collections.emptyList());
    }

    public DataResponse(ClusterName clusterName, List<NodeResponse> nodes, List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public DataResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    protected List<NodeResponse> readNodesFrom(StreamInput in) throws IOException {
        return in.readCollectionAsList(NodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<NodeResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }

    /**
     * The node that did the operation and the time, in milliseconds, when it was done.
     */
    public static class NodeResponse extends BaseNodeResponse {

        private final long timestamp;

        public NodeResponse(DiscoveryNode node, long timestamp) {
            super(node);
            this.timestamp = timestamp;
        }

        public NodeResponse(StreamInput in) throws IOException {
            super(in);
            timestamp = in.readVLong();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeVLong(timestamp);
        }
    }
}
