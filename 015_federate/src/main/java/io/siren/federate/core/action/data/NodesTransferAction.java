package io.siren.federate.core.action.data;

import io.siren.federate.core.messaging.MessagingService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Base of the data staging actions: sends one node request to each target node, where the node
 * operation hands it to the messaging service.
 */
public abstract class NodesTransferAction<Request extends DataNodesRequest<Request>,
        Response extends DataNodesResponse,
        NodeRequest extends DataNodesRequest.DataNodeRequest,
        NodeResponse extends DataNodesResponse.DataNodeResponse>
        extends TransportNodesAction<Request, Response, NodeRequest, NodeResponse> {

    protected final Logger logger = LogManager.getLogger(getClass());

    protected final MessagingService dataTransferService;

    /**
     * The request reader and the node response class are kept for the callers' signature: the
     * nodes request itself never leaves the coordinating node.
     */
    protected NodesTransferAction(String actionName, ThreadPool threadPool, String executor,
                                  ClusterService clusterService, TransportService transportService,
                                  MessagingService dataTransferService, ActionFilters actionFilters,
                                  Writeable.Reader<Request> request, Writeable.Reader<NodeRequest> nodeRequest,
                                  Class<NodeResponse> nodeResponseClass) {
        super(actionName, clusterService, transportService, actionFilters, nodeRequest, threadPool.executor(executor));
        this.dataTransferService = dataTransferService;
    }

    /**
     * Node operations run on the "federate.data" executor.
     */
    protected NodesTransferAction(String actionName, ThreadPool threadPool,
                                  ClusterService clusterService, TransportService transportService,
                                  MessagingService dataTransferService, ActionFilters actionFilters,
                                  Writeable.Reader<Request> request, Writeable.Reader<NodeRequest> nodeRequest,
                                  Class<NodeResponse> nodeResponseClass) {
        this(actionName, threadPool, "federate.data", clusterService, transportService, dataTransferService, actionFilters,
                request, nodeRequest, nodeResponseClass);
    }

    protected abstract NodeResponse nodeOperation(NodeRequest request);

    @Override
    protected NodeResponse nodeOperation(NodeRequest request, Task task) {
        return nodeOperation(request);
    }
}
