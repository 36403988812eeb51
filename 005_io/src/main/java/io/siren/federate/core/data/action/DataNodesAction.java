/*
 * Shared base for fan-out actions on data entries. It keeps the DataTransferService that
 * subclasses call in their per-node work and passes "federate.data" plus the request readers to
 * NodesAction. combineResponses turns the raw per-node result array into a list of typed node
 * responses and a list of failures, then hands both to the subclass's newResponse, which builds
 * the final response.
 */
package io.siren.federate.core.data.action;

import io.siren.federate.core.action.data.DataNodesResponse;

import io.siren.federate.core.transfer.DataTransferService;
import io.siren.federate.core.request.node.NodesAction;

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

/**
 * Base class for the nodes actions that operate on data entries.
 *
 * @param <Request>      the request type
 * @param <Response>     the response type
 * @param <NodeRequest>  the per-node request type
 * @param <NodeResponse> the per-node response type
 */
public abstract class DataNodesAction<Request extends JobDataRequest<Request>,
        Response extends DataNodesResponse,
        NodeRequest extends JobDataRequest.NodeJobDataRequest,
        NodeResponse extends DataNodesResponse.DataNodeResponse> extends NodesAction<Request, Response, NodeRequest, NodeResponse> {

    /**
     * The subclasses shown call this from nodeOperation to create or delete the entry on the local
     * node.
     */
    protected final DataTransferService dataTransferService;

    public DataNodesAction(String actionName, ThreadPool threadPool, ClusterService clusterService, TransportService transportService,
                           DataTransferService dataTransferService, ActionFilters actionFilters, Writeable.Reader<Request> request,
                           Writeable.Reader<NodeRequest> nodeRequest, Class<NodeResponse> nodeResponseClass) {
        super(actionName, threadPool, clusterService, transportService, actionFilters,
                request, nodeRequest, "federate.data", nodeResponseClass);
        // Throws NullPointerException at construction if no service is given; since the field is
        // final and set only here, nodeOperation never sees it null.
        this.dataTransferService = Objects.requireNonNull(dataTransferService);
    }

    @Override
    protected Response combineResponses(Request request, AtomicReferenceArray nodesResponses) {
        final List<NodeResponse> nodeResponses = new ArrayList<>();
        final List<FailedNodeException> failedNodeExceptions = new ArrayList<>();
        // Each slot is sorted by runtime type, keeping order within each list: slots [resp,
        // FailedNodeException, resp] give two responses and one failure. A null slot is not an
        // instance of FailedNodeException, so it goes to the response list as null.
        for (int i = 0; i < nodesResponses.length(); i++) {
            Object response = nodesResponses.get(i);
            if (response instanceof FailedNodeException) {
                failedNodeExceptions.add((FailedNodeException) response);
            } else {
                nodeResponses.add((NodeResponse) response);
            }
        }
        return newResponse(request, nodeResponses, failedNodeExceptions);
    }

    /**
     * Called once from combineResponses with lists that have already been split, so
     * implementations only assemble the result.
     */
    @Override
    protected abstract Response newResponse(Request request, List<NodeResponse> nodeResponses, List<FailedNodeException> failedNodeExceptions);
}
