/*
 * Gathers the per-node results of a connector search along with the nodes that failed. It reads
 * and writes the node list on the transport stream. It reports aborted when any node aborted, and
 * exposes the output count through the base task count.
 */
package io.siren.federate.connector.action.task;

import io.siren.federate.core.action.task.FederateNodesResponse;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class ConnectorSearchTaskResponse extends FederateNodesResponse<ConnectorSearchNodeResponse> {

    ConnectorSearchTaskResponse(ClusterName clusterName, List<ConnectorSearchNodeResponse> nodes,
                                List<FailedNodeException> failedNodeExceptions) {
        super(clusterName, nodes, failedNodeExceptions);
    }

    public ConnectorSearchTaskResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public boolean isAborted() {
        // A single timed-out node marks the whole search as aborted, and an empty node list yields
        // false.
        return getNodes().stream().anyMatch(nodeResponse -> nodeResponse.isAborted());
    }

    /**
     * The number of rows the nodes wrote to the output.
     */
    public long getOutputCount() {
        return getTaskCount();
    }


    @Override
    protected List<ConnectorSearchNodeResponse> readNodesFrom(StreamInput in) throws IOException {
        // Each node entry is read with ConnectorSearchNodeResponse's stream constructor, which
        // matches the writeCollection call in writeNodesTo.
        return in.readCollectionAsList(ConnectorSearchNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<ConnectorSearchNodeResponse> nodes) throws
            IOException {
        out.writeCollection(nodes);
    }


}
