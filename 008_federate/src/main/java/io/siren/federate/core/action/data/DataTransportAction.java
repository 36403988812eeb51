/*
 * Base transport action for data node broadcasts. It ties the request and response types together,
 * holds the data store request handler for subclasses, and runs per-node work on a chosen
 * executor. The public constructor chooses the federate.data pool.
 */
package io.siren.federate.core.action.data;

import io.siren.federate.core.action.FederateNodesAction;
import io.siren.federate.core.network.DataStoreRequestHandler;

import java.util.Objects;
import java.util.concurrent.Executor;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public abstract class DataTransportAction<Request extends DataNodesRequest<Request>,
        Response extends DataNodesResponse,
        NodeRequest extends DataNodesRequest.DataNodeRequest,
        NodeResponse extends DataNodesResponse.DataNodeResponse>
        extends FederateNodesAction<Request, Response, NodeRequest, NodeResponse> {

    /**
     * Handler that subclasses use in their per-node work; the constructor guarantees it is
     * non-null.
     */
    protected final DataStoreRequestHandler dataTransferService;

    protected DataTransportAction(String actionName, Executor nodeExecutor,
                                  ClusterService clusterService, TransportService transportService, DataStoreRequestHandler dataTransferService, ActionFilters actionFilters,
                                  Writeable.Reader<NodeRequest> nodeRequest) {
        super(actionName, clusterService, transportService, actionFilters, nodeRequest, nodeExecutor);
        // Fails fast at construction with a NullPointerException if the handler is missing,
        // instead of failing later during node work.
        this.dataTransferService = Objects.requireNonNull(dataTransferService);
    }

    public DataTransportAction(String actionName, ThreadPool threadPool,
                               ClusterService clusterService, TransportService transportService, DataStoreRequestHandler dataTransferService, ActionFilters actionFilters,
                               Writeable.Reader<NodeRequest> nodeRequest) {
        // Runs per-node work on the thread pool named federate.data, which must be registered, or
        // the executor lookup fails.
        this(actionName, threadPool.executor("federate.data"), clusterService, transportService, dataTransferService, actionFilters,
                nodeRequest);
    }


}
