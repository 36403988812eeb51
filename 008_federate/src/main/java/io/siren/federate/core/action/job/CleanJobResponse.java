/*
 * Gathers the clean-job acknowledgements of the nodes that answered and the failures of the nodes
 * that did not, under the cluster name. The base class handles those shared fields, while the two
 * overrides below serialize the node list.
 */
package io.siren.federate.core.action.job;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class CleanJobResponse extends BaseNodesResponse<CleanJobNodeResponse> {

    public CleanJobResponse(ClusterName clusterName, List<CleanJobNodeResponse> nodes, List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public CleanJobResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    protected List<CleanJobNodeResponse> readNodesFrom(StreamInput in) throws IOException {
        // Reads the list back in the order writeNodesTo wrote it, one CleanJobNodeResponse per
        // entry.
        return in.readCollectionAsList(CleanJobNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<CleanJobNodeResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }
}
