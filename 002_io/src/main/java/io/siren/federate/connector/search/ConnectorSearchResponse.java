/*
 * Collects the per-node results and the node failures of one connector search. It reports
 * truncation when any node truncated. It writes its node list with the stream's streamable list
 * writer and reads each element back through ConnectorSearchNodeResponse.readNodeResponse.
 */
package io.siren.federate.connector.search;

import io.siren.federate.core.task.TaskNodesResponse;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class ConnectorSearchResponse
        extends TaskNodesResponse<ConnectorSearchNodeResponse> {

  ConnectorSearchResponse() {

  }

  ConnectorSearchResponse(ClusterName clusterName, List<ConnectorSearchNodeResponse> nodes,
          List<FailedNodeException> failedNodeExceptions) {

    super(clusterName, nodes, failedNodeExceptions);
  }

  @Override
  public boolean isTruncated() {

    // anyMatch on an empty stream is false, so a response with no node results is not truncated. A
    // single truncated node makes the whole response truncated.
    return getNodes().stream().anyMatch(nodeResponse -> nodeResponse.isTruncated());
  }

  @Override
  protected List readNodesFrom(StreamInput in)
          throws IOException {

    return in.readList(ConnectorSearchNodeResponse::readNodeResponse);
  }

  @Override
  protected void writeNodesTo(StreamOutput out, List nodes)
          throws IOException {

    out.writeStreamableList(nodes);
  }
}
