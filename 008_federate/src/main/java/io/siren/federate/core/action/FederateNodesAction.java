/*
 * Narrows the nodes a nodes-level transport action fans out to, keeping only nodes whose
 * federate.enabled attribute is true. Subclasses supply the request and response types and the
 * per-node handling; only target resolution is changed here.
 */
package io.siren.federate.core.action;

import io.siren.federate.core.nodes.FederateNodes;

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

/**
 * Base nodes action that restricts the nodes targeted by a request to the Federate nodes.
 */
public abstract class FederateNodesAction<
        NodesRequest extends BaseNodesRequest<NodesRequest>,
        NodesResponse extends BaseNodesResponse<?>,
        NodeRequest extends TransportRequest,
        NodeResponse extends BaseNodeResponse
    >
    extends TransportNodesAction<NodesRequest, NodesResponse, NodeRequest, NodeResponse>{

    protected FederateNodesAction(String actionName,
                                  ClusterService clusterService,
                                  TransportService transportService,
                                  ActionFilters actionFilters,
                                  Writeable.Reader<NodeRequest> nodeRequest,
                                  Executor executor) {
        super(actionName, clusterService, transportService, actionFilters, nodeRequest, executor);
    }

    /**
     * Resolve the list of target nodes according to the request, and filter them to keep only the nodes that
     * are Federate nodes.
     */
    @Override
    protected void resolveRequest(NodesRequest request, ClusterState clusterState) {
        // Superclass resolution must run first, since it fills the concrete nodes from the
        // request's node selectors and the filter below reads what it produces.
        super.resolveRequest(request, clusterState);
        var concreteNodes = request.concreteNodes();
        // Sized for the case where every resolved node is a Federate node.
        List<DiscoveryNode> federateNodes = new ArrayList<>(concreteNodes.length);
        // The order of the resolved nodes is kept; e.g. resolved nodes A, B, C where only B and C
        // have federate.enabled=true become B, C.
        for (var node : concreteNodes) {
            if (FederateNodes.isFederateNode(node)) {
                federateNodes.add(node);
            }
        }
        // Replacing the concrete nodes keeps the node request away from nodes that are not
        // Federate nodes; if none qualify, the array is empty.
        request.setConcreteNodes(federateNodes.toArray(new DiscoveryNode[0]));
    }

}
