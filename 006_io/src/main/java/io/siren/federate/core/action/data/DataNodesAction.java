/*
 * Base transport action that fans a data request out to nodes and folds their answers into one
 * response. It hands its name, request readers and the executor name "federate.data" to
 * NodesTransportAction, and keeps the DataStoreRequestHandler that subclasses call from their
 * per-node operations. When the nodes have answered, newResponse sorts the outcomes into
 * successful node responses and FailedNodeException entries. It then passes both lists to
 * combineResponses, which each subclass implements.
 */
package io.siren.federate.core.action.data;

import io.siren.federate.core.action.nodes.NodesTransportAction;
import io.siren.federate.core.network.DataStoreRequestHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public abstract class DataNodesAction<Request extends DataRequest<Request>,
        Response extends DataNodesResponse,
        NodeRequest extends DataRequest.NodeRequest,
        NodeResponse extends DataNodesResponse.DataNodeResponse>
        extends NodesTransportAction<Request, Response, NodeRequest, NodeResponse> {

    protected final DataStoreRequestHandler dataTransferService;

    public DataNodesAction(String actionName, ThreadPool threadPool,
                           ClusterService clusterService, TransportService transportService,
                           DataStoreRequestHandler dataTransferService,
                           ActionFilters actionFilters,
                           Writeable.Reader<Request> request,
                           Writeable.Reader<NodeRequest> nodeRequest,
                           Class<NodeResponse> nodeResponseClass) {
        super(actionName, threadPool, clusterService, transportService, actionFilters, request,
                nodeRequest, "federate.data", nodeResponseClass);
        // Fails at construction when the handler is missing, so node operations never reach a null
        // handler.
        this.dataTransferService = Objects.requireNonNull(dataTransferService);
    }

    @Override
    protected Response newResponse(Request request, AtomicReferenceArray nodesResponses) {
        List<NodeResponse> nodeResponses = new ArrayList<>();
        List<FailedNodeException> failedNodeExceptions = new ArrayList<>();
        // Each slot holds either a FailedNodeException or a node response; both output lists keep
        // the slots' relative order, so three nodes answering ok, failed, ok give two responses
        // and one failure.
        for (int i = 0; i < nodesResponses.length(); i++) {
            Object response = nodesResponses.get(i);
            if (response instanceof FailedNodeException) {
                failedNodeExceptions.add((FailedNodeException) response);
            } else {
                nodeResponses.add((NodeResponse) response);
            }
        }

        return combineResponses(request, nodeResponses, failedNodeExceptions);
    }

    /**
     * Re-declared abstract so every concrete data action must decide how to build its Response
     * from the split lists.
     */
    @Override
    protected abstract Response combineResponses(Request request, List<NodeResponse> nodeResponses,
                                                 List<FailedNodeException> failedNodeExceptions);
}
