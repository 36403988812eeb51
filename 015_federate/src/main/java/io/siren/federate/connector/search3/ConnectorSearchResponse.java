/*
 * Gathers the per-node connector search responses and the node failures into one cluster-level
 * response. Node responses are written as a collection and read back with
 * ConnectorSearchNodeResponse's stream constructor. The whole response counts as aborted when any
 * node reports that it aborted.
 */
package io.siren.federate.connector.search3;

import io.siren.federate.core.action.task.FederateNodesResponse;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class ConnectorSearchResponse extends FederateNodesResponse<ConnectorSearchNodeResponse> {

     /**
      * Package-private; the transport action's newResponse builds it.
      */
     ConnectorSearchResponse(ClusterName clusterName,
                                   List<ConnectorSearchNodeResponse> nodes,
                                   List<FailedNodeException> failures) {
         super(clusterName, nodes, failures);
     }

  public ConnectorSearchResponse(StreamInput in) throws IOException {
    super(in);
  }

    @Override
    public boolean isAborted() {
        // An empty node list gives false.
        return getNodes().stream().anyMatch(nodeResponse -> nodeResponse.isAborted());
    }


  @Override
    protected List<ConnectorSearchNodeResponse> readNodesFrom(StreamInput in) throws IOException {
        return in.readCollectionAsList(ConnectorSearchNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<ConnectorSearchNodeResponse> nodes) throws IOException {
        out.writeCollection(nodes);
    }
}
