/*
 * Asks each targeted node to drop the given session ids from its SessionTracker and gathers what
 * each node reports. newNodeRequest copies the ids into a NodeRequest, which is sent to each node.
 * There, nodeOperation runs on the MANAGEMENT pool and wraps the tracker's result with the local
 * node. Node answers are read back with newNodeResponse and combined, with any node failures, into
 * one ClearSessionsResponse carrying the cluster name.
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
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportService;

public class TransportClearSessionsAction extends TransportNodesAction<ClearSessionsRequest, ClearSessionsResponse,
        TransportClearSessionsAction.NodeRequest, ClearSessionsResponse.NodeClearedSessions> {

    private final SessionTracker sessionTracker;

    @Inject
    public TransportClearSessionsAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService,
                                        ActionFilters actionFilters, SessionTracker sessionTracker) {
        // Registers under ClearSessionsAction.NAME and runs node operations on the MANAGEMENT
        // executor, not on the transport thread.
        super(ClearSessionsAction.NAME, clusterService, transportService, actionFilters, NodeRequest::new,
                threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.sessionTracker = sessionTracker;
    }

    @Override
    protected ClearSessionsResponse newResponse(ClearSessionsRequest request, List<ClearSessionsResponse.NodeClearedSessions> responses,
                                                List<FailedNodeException> failures) {
        return new ClearSessionsResponse(clusterService.getClusterName(), responses, failures);
    }

    @Override
    protected NodeRequest newNodeRequest(ClearSessionsRequest request) {
        // Every node gets the same id list, and each clears only what its own tracker holds.
        return new NodeRequest(request.sessionIds());
    }

    @Override
    protected ClearSessionsResponse.NodeClearedSessions newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return new ClearSessionsResponse.NodeClearedSessions(in, node);
    }

    @Override
    protected ClearSessionsResponse.NodeClearedSessions nodeOperation(NodeRequest request, Task task) {
        // Runs on each target node and passes the tracker's result for these ids on unchanged,
        // tagged with the local node.
        return new ClearSessionsResponse.NodeClearedSessions(clusterService.localNode(),
                sessionTracker.clearSessions(request.sessionIds));
    }

    /**
     * Per-node message that carries only the session ids to clear.
     */
    public static class NodeRequest extends TransportRequest {

        private final String[] sessionIds;

        NodeRequest(String[] sessionIds) {
            this.sessionIds = sessionIds;
        }

        public NodeRequest(StreamInput in) throws IOException {
            super(in);
            // Reads the ids after the base fields, the same order in which writeTo writes them;
            // changing one side alone breaks the wire format.
            this.sessionIds = in.readStringArray();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            out.writeStringArray(sessionIds);
        }
    }
}
