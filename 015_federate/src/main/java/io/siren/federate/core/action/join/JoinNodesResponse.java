/*
 * Collects the per-node results of a join task run on several cluster nodes, along with the nodes
 * that failed, and carries them over the transport layer. The node list is read and written as a
 * collection of JoinNodeResponse, so the reader and the writer must stay symmetric. The target
 * counts as virtual when any node reports it so.
 */
package io.siren.federate.core.action.join;

import io.siren.federate.core.action.task.FederateNodesResponse;
import io.siren.federate.core.task.TaskReport;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class JoinNodesResponse<C extends TaskReport> extends FederateNodesResponse<JoinNodeResponse<C>> {
    JoinNodesResponse(ClusterName clusterName, List<JoinNodeResponse<C>> nodes,
                      List<FailedNodeException> failedNodeExceptions) {
        super(clusterName, nodes, failedNodeExceptions);
    }

    public JoinNodesResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public boolean isTargetVirtual() {
        // True as soon as one node response says so; an empty node list yields false.
        return getNodes().stream().anyMatch(nodeResponse -> nodeResponse.isTargetVirtual());
    }

    @Override
    protected List readNodesFrom(StreamInput in) throws IOException {
        // Reads the list in the same order writeNodesTo wrote it.
        return in.readCollectionAsList(JoinNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List nodes) throws IOException {
        out.writeCollection(nodes);
    }
}
