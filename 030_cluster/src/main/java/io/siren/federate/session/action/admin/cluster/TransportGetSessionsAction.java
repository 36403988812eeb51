/*
 * Collects every tracked session from each targeted node and merges the answers into a
 * GetSessionsResponse. The node request carries no data, since each node reports all of its
 * sessions. The request goes out to the nodes, nodeOperation reads the local SessionTracker on the
 * MANAGEMENT pool, answers come back through newNodeResponse, and newResponse joins them with any
 * node failures. A protected constructor lets a subclass register the same logic under another
 * action name.
 */
package io.siren.federate.session.action.admin.cluster;

import io.siren.federate.session.SessionTracker;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportService;

public class TransportGetSessionsAction extends TransportNodesAction<GetSessionsRequest, GetSessionsResponse,
        TransportGetSessionsAction.NodeRequest, GetSessionsResponse.NodeSessions> {

    private final SessionTracker sessionTracker;

    @Inject
    public TransportGetSessionsAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService,
                                      ActionFilters actionFilters, SessionTracker sessionTracker) {
        // The public action uses the GetSessionsAction name; subclasses pass their own name
        // through the protected constructor.
        this(GetSessionsAction.NAME, threadPool, clusterService, transportService, actionFilters, sessionTracker);
    }

    protected TransportGetSessionsAction(String actionName, ThreadPool threadPool, ClusterService clusterService,
                                         TransportService transportService, ActionFilters actionFilters, SessionTracker sessionTracker) {
        super(actionName, clusterService, transportService, actionFilters, NodeRequest::new,
                threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.sessionTracker = sessionTracker;
    }

    @Override
    protected GetSessionsResponse newResponse(GetSessionsRequest request, List<GetSessionsResponse.NodeSessions> responses,
                                              List<FailedNodeException> failures) {
        return new GetSessionsResponse(clusterService.getClusterName(), responses, failures);
    }

    @Override
    protected NodeRequest newNodeRequest(GetSessionsRequest request) {
        // Nothing from the request is forwarded: the request only decides which nodes are asked.
        return new NodeRequest();
    }

    @Override
    protected GetSessionsResponse.NodeSessions newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return new GetSessionsResponse.NodeSessions(in, node);
    }

    @Override
    protected GetSessionsResponse.NodeSessions nodeOperation(NodeRequest request, Task task) {
        // The local node's full session list, as the tracker gives it at this moment.
        return new GetSessionsResponse.NodeSessions(clusterService.localNode(), sessionTracker.getSessions());
    }

    /**
     * Empty per-node message; its stream constructor reads only the base fields.
     */
    public static class NodeRequest extends TransportRequest {

        NodeRequest() {
        }

        public NodeRequest(StreamInput in) throws IOException {
            super(in);
        }
    }
}
