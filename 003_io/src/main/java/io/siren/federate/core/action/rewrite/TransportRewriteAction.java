/*
 * Rewrites a query on one chosen node. If the request's node id is the local node, the rewrite
 * runs here. Otherwise the request goes to that node under the same action name and its reply is
 * relayed to the listener. The local rewrite walks the query with JoinQueryRewriter: data_terms
 * queries become terms queries through the staging service, and join queries have their inner
 * search query rewritten recursively. Only the task-aware doExecute is supported.
 */
package io.siren.federate.core.action.rewrite;

import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.rewrite.JoinQueryRewriter;
import io.siren.federate.core.staging.DataStagingService;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionListenerResponseHandler;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportRewriteAction extends HandledTransportAction<RewriteRequest, RewriteResponse> {

    private final TransportService transportService;
    private final DataStagingService dataStagingService;
    private final ClusterService clusterService;

    @Inject
    public TransportRewriteAction(Settings settings, ThreadPool threadPool,
                                  ClusterService clusterService,
                                  TransportService transportService, ActionFilters actionFilters,
                                  IndexNameExpressionResolver indexNameExpressionResolver,
                                  DataStagingService dataStagingService) {
        super(settings, "cluster:internal/federate/connector/rewrite", false, threadPool, transportService, actionFilters, indexNameExpressionResolver, RewriteRequest::new);

        this.transportService = transportService;
        this.dataStagingService = dataStagingService;
        this.clusterService = clusterService;
    }

    /**
     * Reader for replies to forwarded requests: it builds an empty RewriteResponse and fills it
     * from the stream.
     */
    protected RewriteResponse readResponse(StreamInput in) throws IOException {
        RewriteResponse response = new RewriteResponse();
        response.readFrom(in);
        return response;
    }

    @Override
    protected final void doExecute(RewriteRequest request, final ActionListener<RewriteResponse> listener) {
        // The task-less entry point always throws, so every caller must supply a Task; being
        // final, subclasses cannot open it up again.
        throw new UnsupportedOperationException("task parameter is required for this operation");
    }

    @Override
    protected void doExecute(Task task, RewriteRequest request, ActionListener<RewriteResponse> listener) {
        // Links the request as a child of this task on the local node before it is possibly
        // forwarded; with a null task no parent is set.
        if (task != null) {
            request.setParentTask(clusterService.localNode().getId(), task.getId());
        }

        // On the target node the ids match, so the same action rewrites locally there; a request
        // therefore makes at most one hop.
        if (!Objects.equals(this.clusterService.localNode().getId(), request.getNodeId())) {
            this.forwardToNode(request.getNodeId(), request, listener);
        } else {
            this.rewriteLocally(request, listener);
        }
    }

    private void forwardToNode(String nodeId, RewriteRequest request, final ActionListener<RewriteResponse> listener) {
        // The node is looked up in the current cluster state at send time.
        DiscoveryNode node = this.clusterService.state().getNodes().resolveNode(nodeId);
        this.transportService.sendRequest(node, "cluster:internal/federate/connector/rewrite", request, new ActionListenerResponseHandler<>(listener,
                                                                                                                 this::readResponse));
    }

    private void rewriteLocally(RewriteRequest request, final ActionListener<RewriteResponse> listener) {
        // A fresh rewriter per request, so no state is shared between concurrent rewrites.
        QueryRewriter rewriter = new QueryRewriter();
        QueryBuilder rewritten = rewriter.rewrite(request.getQuery());
        RewriteResponse rsp = new RewriteResponse(rewritten);
        listener.onResponse(rsp);
    }

    /**
     * Not static, so it can reach the outer action's dataStagingService.
     */
    private class QueryRewriter implements JoinQueryRewriter {

        @Override
        public QueryBuilder rewriteDataTermsQuery(DataTermsQueryBuilder dait) {
            try {
                // The interface method declares no IOException, so the failure is rethrown
                // unchecked and surfaces as the request's error.
                return dait.toTermsQuery(TransportRewriteAction.this.dataStagingService);
            } catch (IOException exception) {
                throw new ElasticsearchException("Cannot rewrite data_terms query builder", exception);
            }
        }

        @Override
        public QueryBuilder rewriteJoinQuery(JoinQueryBuilder jqb) {
            // Recurses into the join's inner query, so data_terms queries nested inside joins are
            // converted too. The join builder is changed in place and the same object is returned.
            // For example, a join whose inner query is a data_terms query comes back as the same
            // join holding a terms query.
            QueryBuilder rewritten = this.rewrite(jqb.getSearchRequest().source().query());
            // replace query builder
            jqb.getSearchRequest().source().query(rewritten);
            return jqb;
        }
    }
}
