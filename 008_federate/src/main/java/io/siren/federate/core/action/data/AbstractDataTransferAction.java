package io.siren.federate.core.action.data;

import io.siren.federate.core.network.DataStoreRequestHandler;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.transport.TransportService;

/**
 * Base of the nodes actions that hand staged data to the data store of each target node. Node
 * operations run on the "federate.data" pool.
 */
public abstract class AbstractDataTransferAction<Request extends DataNodesRequest<Request>,
        Response extends BaseNodesResponse<NodeResponse>,
        NodeRequest extends TransportRequest,
        NodeResponse extends BaseNodeResponse>
        extends TransportNodesAction<Request, Response, NodeRequest, NodeResponse> {

    protected final Logger logger = LogManager.getLogger(getClass());

    protected final DataStoreRequestHandler dataTransferService;

    /**
     * The request reader and the node response class are kept for the callers' sake; the host
     * reads node responses through newNodeResponse.
     */
    protected AbstractDataTransferAction(String actionName, ThreadPool threadPool,
                                         ClusterService clusterService, TransportService transportService,
                                         DataStoreRequestHandler dataTransferService,
                                         ActionFilters actionFilters,
                                         Writeable.Reader<Request> request,
                                         Writeable.Reader<NodeRequest> nodeRequest,
                                         Class<NodeResponse> nodeResponseClass) {
        super(actionName, clusterService, transportService, actionFilters, nodeRequest, threadPool.executor("federate.data"));
        // Fails at construction rather than on the first node operation.
        this.dataTransferService = Objects.requireNonNull(dataTransferService);
    }
}
