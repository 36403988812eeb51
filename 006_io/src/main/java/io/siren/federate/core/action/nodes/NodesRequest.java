package io.siren.federate.core.action.nodes;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Fan-out request; NodesTransportAction calls release() in finish after combining node responses,
 * even when combining throws.
 */
public abstract class NodesRequest<Request>
    extends BaseNodesRequest<NodesRequest<Request>> {

  public NodesRequest(String... nodesIds) {
    super(nodesIds);
  }

  public NodesRequest(StreamInput in) throws IOException {
    super(in);
  }

  /**
   * Called once the node responses have been combined to release resources in the request, if
   * any. This method is intended to use only on the sender side.
   */
  public abstract void release();
}
