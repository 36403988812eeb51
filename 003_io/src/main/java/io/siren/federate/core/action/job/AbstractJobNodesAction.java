/*
 * Base for job actions that fan a request out to several nodes and merge what comes back. The
 * constructor passes the fixed string "federate.data" to the base class and keeps a required
 * DataTransferService for subclasses. When all nodes have answered, collectResponses splits the
 * per-node results into successes and FailedNodeException entries. It then hands both lists to the
 * subclass's combineResponses, which builds the final response.
 */
package io.siren.federate.core.action.job;

import io.siren.federate.core.action.support.nodes.BaseJobNodesAction;
import io.siren.federate.core.transfer.DataTransferService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public abstract class AbstractJobNodesAction<Request extends JobNodesRequest<Request>, Response extends JobNodesResponse,
                                             NodeRequest extends JobNodesRequest.JobNodeRequest, NodeResponse extends JobNodesResponse.JobNodeResponse>
        extends BaseJobNodesAction<Request, Response, NodeRequest, NodeResponse> {

    /**
     * Shared with every subclass; the constructor's requireNonNull check means it is never null
     * once the action exists.
     */
    protected final DataTransferService dataTransferService;

    public AbstractJobNodesAction(Settings settings, String actionName, ThreadPool threadPool,
                                  ClusterService clusterService, TransportService transportService,
                                  DataTransferService dataTransferService,
                                  ActionFilters actionFilters,
                                  IndexNameExpressionResolver indexNameExpressionResolver,
                                  Supplier<Request> requestSupplier, Supplier<NodeRequest> nodeRequestSupplier,
                                  Class<NodeResponse> nodeResponseClass) {
        super(settings, actionName, threadPool, clusterService, transportService, actionFilters, indexNameExpressionResolver, requestSupplier,
              nodeRequestSupplier, "federate.data", nodeResponseClass);
        // Fails at construction with a NullPointerException, rather than later when a subclass
        // first moves data.
        this.dataTransferService = Objects.requireNonNull(dataTransferService);
    }

    @Override
    protected Response collectResponses(Request request, AtomicReferenceArray nodesResponses) {
        List<NodeResponse> nodeResponses = new ArrayList<>();
        List<FailedNodeException> failedNodeExceptions = new ArrayList<>();
        for (int i = 0; i < nodesResponses.length(); i++) {
            Object response = nodesResponses.get(i);
            if (response instanceof FailedNodeException) {
                failedNodeExceptions.add((FailedNodeException)response);
            } else {
                nodeResponses.add((NodeResponse)response);
            }
        }
        return this.combineResponses(request, nodeResponses, failedNodeExceptions);
    }

    /**
     * Redeclared abstract so each concrete job action must supply the merge; it only ever receives
     * the two lists built by collectResponses.
     */
    @Override
    protected abstract Response combineResponses(Request request, List<NodeResponse> nodeResponses,
                                                 List<FailedNodeException> failedNodeExceptions);

}
