/*
 * Narrows each plan node's concrete indices to those a can-match pre-filter reports as able to
 * match the node's query. Each visit launches one asynchronous can-match request, built from the
 * node's search request with sorts removed and the query replaced by the normalized expression
 * tree. It also records a future that completes when the response has been applied to the node.
 * awaitAllSearches joins those futures, so it should be called only after the whole traversal. All
 * requests share the start time taken when the visitor is created.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.action.prefilter.CanMatchRequestBuilder;
import io.siren.federate.core.action.prefilter.PrefilterResponse;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.sql.logical.FilterNormalizer;
import io.siren.federate.core.planner.join.JoinRequestNode;
import io.siren.federate.core.planner.join.NodeVisitor;
import io.siren.federate.core.planner.join.PlanNodeImpl;
import io.siren.federate.core.planner.plan.ExpressionNormalizer;
import io.siren.federate.core.planner.plan.TreeNode;
import io.siren.federate.core.util.SearchRequestCloner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class PreFilterVisitor implements NodeVisitor<Void> {
    private final PlannerContext context;
    private final SearchRequestCloner requestAdapter;
    private final long startTime = System.currentTimeMillis();
    private final List<CompletableFuture<Void>> pendingFutures = new ArrayList<>();

    public PreFilterVisitor(final PlannerContext context) {
        this.context = context;
        this.requestAdapter = context.getRegistryHolder();
    }

    public CompletableFuture<Void> awaitAllSearches() {
        // With nothing visited there is nothing to wait for, so an already completed future is
        // returned.
        if (pendingFutures.size() == 0)
            return CompletableFuture.completedFuture(null);

        return CompletableFuture.allOf(pendingFutures.toArray(new CompletableFuture[0]));
    }

    @Override
    public Void visit(PlanNodeImpl searchRequestNode, List<Void> list) {
        runCanMatchSearch(searchRequestNode);
        return null;
    }

    @Override
    public Void visit(JoinRequestNode searchRequestNode, List<Void> list) {
        runCanMatchSearch(searchRequestNode);
        return null;
    }

    public void runCanMatchSearch(final PlanNodeImpl searchRequestNode) {
        final var actionFuture = new CompletableFuture<Void>();
        // Registered before the request is sent, so the future is already listed when
        // awaitAllSearches runs, even if the response has not arrived yet.
        pendingFutures.add(actionFuture);

        final SearchRequest searchRequest = requestAdapter.cloneRequest(searchRequestNode.getSearchRequest());
        if (searchRequest.source() != null && searchRequest.source().sorts() != null)
            searchRequest.source().sorts().clear();
        // A missing source is created here so the runtime mappings and query calls below always
        // have one.
        if (searchRequest.source() == null)
            searchRequest.source(new SearchSourceBuilder());

        // Normalized with the names of the request's runtime fields, then turned into the query
        // the pre-filter evaluates.
        final TreeNode rewritten = FilterNormalizer.normalize(searchRequestNode.getExpressionNode(), searchRequest.source().runtimeMappings().keySet());
        searchRequest.source().query(ExpressionNormalizer.toQueryBuilder(rewritten));

        // Build the search request
        searchRequest.requestCache(false);
        searchRequest.allowPartialSearchResults(false);
        searchRequest.searchType(SearchType.QUERY_THEN_FETCH);

        // Build the action request
        final var matchReqBuilder = new CanMatchRequestBuilder(context.getClient());
        matchReqBuilder.setIndices(searchRequestNode.getIndices());
        matchReqBuilder.setSearchRequest(searchRequest);
        matchReqBuilder.setStartTimeMillis(startTime);
        matchReqBuilder.setIndicesOptions(searchRequest.indicesOptions());
        matchReqBuilder.execute(new ActionListener<PrefilterResponse>() {
            @Override
            public void onResponse(PrefilterResponse canMatchSearchResponse) {
                try {
                    final var indices = resolveIndices(canMatchSearchResponse);
                    searchRequestNode.setIndices(indices);
                } finally {
                    actionFuture.complete(null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A failed request fails this future, and therefore the future from
                // awaitAllSearches.
                actionFuture.completeExceptionally(e);
            }

            private String[] resolveIndices(PrefilterResponse canMatchSearchResponse) {
                final var indices = canMatchSearchResponse.getIndices();
                // When no index can match but the request has aggregations, the node keeps its
                // current indices; without aggregations it gets the empty array.
                if (indices.length == 0 && searchRequest.source().aggregations() != null)
                    return searchRequestNode.getIndices();

                return indices;
            }
        });
    }
}
