package io.siren.federate.core.action.support.nodes;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Sends a job request to each of its nodes, runs the node operation between the node request's
 * prepare and release, and combines the node responses and failures, in node order, into one
 * response.
 */
public abstract class BaseJobAction<
    Request extends BaseNodesRequest<Request>,
    Response extends BaseNodesResponse<?>,
    NodeRequest extends BaseJobNodeRequest,
    NodeResponse extends BaseNodeResponse
    > extends TransportNodesAction<Request, Response, NodeRequest, NodeResponse> {

    protected final Logger logger = LogManager.getLogger(getClass());

    /**
     * Node requests are read by filling an instance of the supplier with readFrom. The request
     * supplier and the node response class are not needed: the request is never read from the
     * stream, and node responses are read by {@link #readNodeResponse}.
     */
    protected BaseJobAction(String actionName, ThreadPool threadPool, ClusterService clusterService,
                            TransportService transportService, ActionFilters actionFilters,
                            Supplier<Request> requestSupplier, Supplier<NodeRequest> nodeRequestSupplier,
                            String executor, Class<NodeResponse> nodeResponseClass) {
        super(actionName, clusterService, transportService, actionFilters, in -> {
            NodeRequest nodeRequest = nodeRequestSupplier.get();
            nodeRequest.readFrom(in);
            return nodeRequest;
        }, threadPool.executor(executor));
    }

    /**
     * Builds the response from one slot per node, holding either its response or a
     * {@link FailedNodeException}.
     */
    protected abstract Response combineResponses(Request request, AtomicReferenceArray nodesResponses);

    protected abstract Response createResponse(Request request, List<NodeResponse> nodeResponses,
                                               List<FailedNodeException> failures);

    protected abstract NodeResponse readNodeResponse(StreamInput in) throws IOException;

    protected abstract NodeResponse nodeOperation(NodeRequest request);

    @Override
    protected Response newResponse(Request request, List<NodeResponse> responses, List<FailedNodeException> failures) {
        AtomicReferenceArray<Object> nodesResponses = new AtomicReferenceArray<>(responses.size() + failures.size());
        int i = 0;
        for (NodeResponse response : responses) {
            nodesResponses.set(i++, response);
        }
        for (FailedNodeException failure : failures) {
            nodesResponses.set(i++, failure);
        }
        return combineResponses(request, nodesResponses);
    }

    @Override
    protected NodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return readNodeResponse(in);
    }

    @Override
    protected NodeResponse nodeOperation(NodeRequest request, Task task) {
        request.prepare();
        try {
            return nodeOperation(request);
        } finally {
            request.release();
        }
    }
}
