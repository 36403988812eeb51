/*
 * Sends one can-match request for each search node and group node in the plan. It narrows each
 * node's concrete indices to the ones the response reports, and exposes a future that completes
 * when all responses have been handled. Each visit builds a search request from the node and
 * replaces its query with the node's expression tree, rewritten against the request's runtime
 * field names. It also turns off the request cache and partial results. Futures are collected
 * during traversal, so allDone is meaningful only after the tree has been visited.
 */
package io.siren.federate.core.planner.indexing;

import io.siren.federate.core.action.prefilter.CanMatchRequestBuilder;
import io.siren.federate.core.action.prefilter.CanMatchResponse;
import io.siren.federate.core.action.prefilter.PreFilterAction;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.rewrite.ExpressionConverter;
import io.siren.federate.core.planner.rewrite.ExpressionNode;
import io.siren.federate.core.planner.plan.GroupNode;
import io.siren.federate.core.planner.plan.PlanVisitor;
import io.siren.federate.core.planner.plan.SearchPlanNode;
import io.siren.federate.core.planner.query.rewrite.QueryRewriter;
import io.siren.federate.core.request.SearchRequestFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchType;

public class PreFilterVisitor implements PlanVisitor<Void> {

    private final EsContext context;
    private final SearchRequestFactory searchRequestFactory;
    /**
     * Taken once at construction and sent with every request from this visitor, so all prefilter
     * requests of one plan share one start time.
     */
    private final long startTimeMillis = System.currentTimeMillis();
    /**
     * One future per visited node, added during traversal and read by allDone.
     */
    private final List<CompletableFuture<Void>> actionFutures = new ArrayList<>();

    public PreFilterVisitor(EsContext context) {
        this.context = context;
        this.searchRequestFactory = context.getSearchRequestFactory();
    }

    /**
     * Takes a snapshot of the futures registered so far, so a node visited after this call is not
     * awaited; with no visited node it returns an already completed future.
     */
    public CompletableFuture<Void> allDone() {
        if (actionFutures.size() == 0) {
            return CompletableFuture.completedFuture(null);
        } else {
            return CompletableFuture.allOf(actionFutures.toArray(new CompletableFuture[0]));
        }
    }

    @Override
    public Void visit(SearchPlanNode searchRequestNode, List<Void> list) {
        applyPreFilter(searchRequestNode);
        return null;
    }

    @Override
    public Void visit(GroupNode searchRequestNode, List<Void> list) {
        applyPreFilter(searchRequestNode);
        return null;
    }

    public void applyPreFilter(SearchPlanNode searchRequestNode) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        // The future is registered before the request is sent, so allDone waits for this node even
        // though the response arrives on another thread.
        this.actionFutures.add(actionFuture);
        SearchRequest searchRequest = searchRequestFactory.create(searchRequestNode.getSearchRequest());

        // The runtime mapping names are passed to the rewriter along with the expression tree; the
        // rewritten query then replaces whatever query the factory placed in the source.
        ExpressionNode rewritten = QueryRewriter.rewrite(searchRequestNode.getExpressionTree(),
                searchRequest.source().runtimeMappings().keySet());
        searchRequest.source().query(ExpressionConverter.toQuery(rewritten));

        searchRequest.requestCache(false);
        searchRequest.allowPartialSearchResults(false);
        searchRequest.searchType(SearchType.QUERY_THEN_FETCH);

        CanMatchRequestBuilder matchReqBuilder =
                new CanMatchRequestBuilder(context.getClient(), PreFilterAction.INSTANCE);
        // Sends the node's current concrete indices, which the earlier index expansion pass has
        // already set.
        matchReqBuilder.setIndices(searchRequestNode.getConcreteIndices());
        matchReqBuilder.setSearchRequest(searchRequest);
        matchReqBuilder.setStartTimeMillis(startTimeMillis);
        matchReqBuilder.setIndicesOptions(searchRequest.indicesOptions());
        matchReqBuilder.execute(new ActionListener<CanMatchResponse>() {
            @Override
            public void onResponse(CanMatchResponse canMatchSearchResponse) {
                // The finally block completes the future even when reading the indices or updating
                // the node throws, so the pipeline is never left waiting on this node.
                try {
                    String[] indices = canMatchSearchResponse.getIndices();
                    searchRequestNode.setConcreteIndices(indices);
                } finally {
                    actionFuture.complete(null);
                }
            }


            @Override
            public void onFailure(Exception e) {
                // A failure completes the future exceptionally, which makes allDone fail as well.
                actionFuture.completeExceptionally(e);
            }
        });
    }
}
