/*
 * Narrows a nodes-level transport action so that it targets only federate-enabled nodes.
 * Subclasses keep the standard nodes-action flow. The only change is in the resolveRequest
 * override, which runs when the action picks the nodes to send to.
 */
package io.siren.federate.core.action;

import io.siren.federate.core.common.FederateNodes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportService;

public abstract class FederateNodesAction<NodesRequest extends BaseNodesRequest<NodesRequest>, NodesResponse extends BaseNodesResponse<?>, NodeRequest extends TransportRequest, NodeResponse extends BaseNodeResponse> extends TransportNodesAction<NodesRequest, NodesResponse, NodeRequest, NodeResponse> {

  protected FederateNodesAction(String actionName, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters, Writeable.Reader<NodeRequest> request, Executor executor) {
    super(actionName, clusterService, transportService, actionFilters, request, executor);
  }

  /**
   * Lets the superclass resolve the request's node selectors and ids first, then drops every node
   * without the federate attribute. The remaining nodes keep their original order, and if none
   * match, the result is an empty array.
   */
  @Override
  protected DiscoveryNode[] resolveRequest(NodesRequest request, ClusterState clusterState) {
    var concreteNodes = super.resolveRequest(request, clusterState);
    List<DiscoveryNode> federateNodes = new ArrayList<>(concreteNodes.length);
    for (var node : concreteNodes) {
      if (FederateNodes.isFederateEnabled(node)) {
        federateNodes.add(node);
      }
    }

    // The zero-length array only supplies the element type, so toArray allocates an array of
    // exactly the list's size.
    return federateNodes.toArray(new DiscoveryNode[0]);
  }
}
