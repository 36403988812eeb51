package io.siren.federate.core.action.nodes;

import java.io.IOException;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Per-node request; NodesTransportAction releases it after the node replies or fails, or after its
 * send throws.
 */
public abstract class NodeRequest extends ActionRequest {

  public NodeRequest() {
    super();
  }

  public NodeRequest(StreamInput in) throws IOException {
    super(in);
  }

  /**
   * Called after sending the request to release resources in the request, if any. This method is
   * intended to use only on the sender side.
   */
  public abstract void release();
}
