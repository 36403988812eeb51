/*
 * Runs connector rewrite requests on the node they name. When that node is the local one, the
 * query tree is walked with a rewriter that swaps each data_terms query for its staged-data form
 * and recurses into the search request inside each join query. Otherwise the request is sent under
 * the same action name to the target node, where it passes through doExecute again and this time
 * matches the local id. The response carries the rewritten query back to the caller's listener.
 */
package io.siren.federate.core.action.connector;

import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.nodes.FederateNodes;
import io.siren.federate.core.planner.rewrite.QueryRewriter2;
import io.siren.federate.core.staging.DataStagingService;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionListenerResponseHandler;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

public class ConnectorRewriteTransportAction extends HandledTransportAction<ConnectorRewriteRequest, ConnectorRewriteResponse> {

    private final TransportService transportService;
    private final DataStagingService dataStagingService;
    private final ClusterService clusterService;

    @Inject
    public ConnectorRewriteTransportAction(ClusterService clusterService, TransportService transportService, ActionFilters actionFilters,
                                           DataStagingService dataStagingService) {
        // Both incoming requests and remote responses run on the calling thread through the direct
        // executor, and passing false keeps incoming requests from tripping the circuit breaker.
        super(ConnectorRewriteAction.ACTION_NAME, false, transportService, actionFilters, ConnectorRewriteRequest::new, EsExecutors.DIRECT_EXECUTOR_SERVICE);
        this.transportService = transportService;
        this.dataStagingService = dataStagingService;
        this.clusterService = clusterService;
    }

    protected ConnectorRewriteResponse readResponse(StreamInput in) throws IOException {
        return new ConnectorRewriteResponse(in);
    }


    protected void executeRequest(Task task, ConnectorRewriteRequest request, ActionListener<ConnectorRewriteResponse> listener) {

        // Marks the current task as parent, so any forwarded request becomes a child task of the
        // one that received it.
        if (task != null) {
            request.setParentTask(clusterService.localNode().getId(), task.getId());
        }

        // Routing example: a request naming node "n2" that arrives on "n1" is forwarded to "n2",
        // and on "n2" the ids match, so the rewrite runs there. A null node id never matches a
        // local id, so it would go down the forwarding path.
        if (!Objects.equals(clusterService.localNode().getId(), request.getNodeId())) {
            sendToNode(request.getNodeId(), request, listener);
        } else {
            rewriteLocally(request, listener);
        }
    }

    private void sendToNode(String nodeId, ConnectorRewriteRequest request, ActionListener<ConnectorRewriteResponse> listener) {
        // Resolves the id to a federate-enabled node from the cluster state; the remote response
        // is decoded with readResponse and passed straight to the caller's listener.
        DiscoveryNode node = FederateNodes.resolveFederateNode(clusterService, nodeId);
        transportService.sendRequest(node, ConnectorRewriteAction.ACTION_NAME, request,
                new ActionListenerResponseHandler<>(listener, this::readResponse, EsExecutors.DIRECT_EXECUTOR_SERVICE));
    }

    /**
     * The top-level query has no runtime mappings of its own, so it starts with an empty map;
     * nested join queries supply their own.
     */
    private void rewriteLocally(ConnectorRewriteRequest request, ActionListener<ConnectorRewriteResponse> listener) {
        RequestQueryRewriter rewriter = new RequestQueryRewriter();
        QueryBuilder rewritten = rewriter.rewriteQuery(request.getQueryBuilder(), Collections.emptyMap());
        listener.onResponse(new ConnectorRewriteResponse(rewritten));
    }

    @Override
    protected void doExecute(final Task task, final ConnectorRewriteRequest request, final ActionListener<ConnectorRewriteResponse> listener) {
        executeRequest(task, request, listener);
    }

    /**
     * Uses the enclosing action's staging service, so staged data must already be in place on this
     * node when the rewrite runs.
     */
    private class RequestQueryRewriter implements QueryRewriter2 {
        @Override
        public QueryBuilder rewriteDataTerms(DataTermsQueryBuilder dataTermsQueryBuilder, Map<String, Object> runtimeMappings) {
            // The IOException is wrapped in an unchecked ElasticsearchException because the
            // rewriter method cannot declare checked exceptions.
            try {
                return dataTermsQueryBuilder.rewriteWithStagedData(dataStagingService);
            } catch (IOException e) {
                throw new ElasticsearchException("Cannot rewrite data_terms query builder", e);
            }
        }

        @Override
        public QueryBuilder rewriteJoin(JoinQueryBuilder joinQueryBuilder, Map<String, Object> runtimeMappings) {
            // Rewrites the query of the join's inner search request with that request's runtime
            // mappings, then stores it back in place. The same join builder instance is returned,
            // now changed.
            QueryBuilder rewritten = rewriteQuery(joinQueryBuilder.getSearchRequest().source().query(), joinQueryBuilder.getSearchRequest().source().runtimeMappings());
            joinQueryBuilder.getSearchRequest().source().query(rewritten);
            return joinQueryBuilder;
        }
    }

}
