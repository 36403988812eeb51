/*
 * Runs a can-match prefilter for each search, query-join and aggs-join node as the plan visitor
 * finishes it, then replaces that node's concrete indices with the indices the prefilter response
 * reports. Each sendCanMatch call adds a future to pendingFutures before sending, so whenAllDone,
 * called once traversal is over, covers every request sent. A failed request completes its future
 * exceptionally, which fails the combined future. All requests from one visitor share the start
 * time captured at construction.
 */
package io.siren.federate.core.planner.aqp.resolve;

import io.siren.federate.core.planner.aqp.expr.ExpressionQueries;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeNode;
import io.siren.federate.core.planner.aqp.logical.FilterPushdown;
import io.siren.federate.core.planner.aqp.parser.AggsJoinRequestNode;
import io.siren.federate.core.planner.aqp.parser.IndexedSearchNode;
import io.siren.federate.core.planner.aqp.parser.PlanVisitor;
import io.siren.federate.core.planner.aqp.parser.SearchNode;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.action.prefilter.CanMatchRequestBuilder;
import io.siren.federate.core.action.prefilter.PrefilterResponse;
import io.siren.federate.core.support.AggregationFieldClearer;
import io.siren.federate.core.support.SearchRequestCopier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.tasks.TaskId;

/**
 * Calls all leaf CanMatch request, run asynchronously
 */
public class CanMatchVisitor implements PlanVisitor<Void> {

    private final PlannerServices elasticContext;
    private final TaskId parentTaskId;
    private final SearchRequestCopier requestCopier;
    /**
     * Captured once when the visitor is built and passed unchanged to every can-match request it
     * sends.
     */
    private final long startTimeMillis = System.currentTimeMillis();
    /**
     * One entry per sendCanMatch call and never cleared, so whenAllDone waits for every request
     * this visitor has sent.
     */
    private final List<CompletableFuture<Void>> pendingFutures = new ArrayList<>();

    public CanMatchVisitor(PlannerServices context, TaskId parentTaskId) {
        this.elasticContext = context;
        this.parentTaskId = parentTaskId;
        requestCopier = context.getRequestCopier();
    }

    // Completes when all requests are done
    public CompletableFuture<Void> whenAllDone() {
        // With no leaf node finished, no request was sent, so the caller gets an already-completed
        // future.
        if (pendingFutures.size() == 0) {
            return CompletableFuture.completedFuture(null);
        } else {
            // allOf completes only after every request future has completed; if any of them
            // failed, the combined future completes exceptionally.
            return CompletableFuture.allOf(pendingFutures.toArray(new CompletableFuture[0]));
        }
    }

    @Override
    public Void finishSearch(IndexedSearchNode searchRequestNode, List<Void> list) {
        sendCanMatch(searchRequestNode);
        return null;
    }

    @Override
    public Void finishQueryJoin(SearchNode searchRequestNode, List<Void> list) {
        // A SearchNode is accepted where an IndexedSearchNode is expected, so query-join nodes get
        // their own can-match request like plain searches.
        sendCanMatch(searchRequestNode);
        return null;
    }

    @Override
    public Void finishAggsJoin(AggsJoinRequestNode searchRequestNode, List<Void> list) {
        sendCanMatch(searchRequestNode);
        return null;
    }

    // Sends the can-match request and narrows the node's concrete indices to the matching ones
    public void sendCanMatch(IndexedSearchNode searchRequestNode) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        // Registered before the request is sent, so the future is in the list even if the response
        // arrives before this method returns.
        pendingFutures.add(actionFuture);

        // The request sent is the one returned by the copier; the changes below are made to it and
        // not to the node's request object.
        SearchRequest searchRequest = requestCopier.copy(searchRequestNode.getRequest());

        // Sorts are dropped from the can-match request
        if (searchRequest.source() != null && searchRequest.source().sorts() != null) {
            searchRequest.source().sorts().clear();
        }

        // Rewrite the filter with respect to the runtime fields of the request
        ExpressionTreeNode rewritten = FilterPushdown.rewriteWithRuntimeFields(
                searchRequestNode.getExpressions().getQuery(),
                searchRequest.source().runtimeMappings().keySet());

        // Whatever query the request carried is discarded; the can-match request uses only the
        // node's filter expression, rewritten for runtime fields.
        searchRequest.source().query(ExpressionQueries.toQuery(rewritten));

        // Aggregations are handed to the clearer before sending.
        AggregationFieldClearer.clearAggregations(searchRequest.source());

        // Disable requestCache
        searchRequest.requestCache(false);

        // Force query-then-fetch
        searchRequest.allowPartialSearchResults(false);
        // Partial results are disallowed, so shard failures during can-match are not silently
        // ignored.
        searchRequest.searchType(SearchType.QUERY_THEN_FETCH);

        CanMatchRequestBuilder matchReqBuilder = new CanMatchRequestBuilder(elasticContext.getClient());
        matchReqBuilder.setParentTask(parentTaskId);
        // Uses the node's current concrete indices, which ConcreteIndexResolver has already
        // expanded when SchemaPreparer runs this visitor.
        matchReqBuilder.setIndices(searchRequestNode.getConcreteIndices());
        matchReqBuilder.setSearchRequest(searchRequest);
        matchReqBuilder.setStartTimeMillis(startTimeMillis);
        matchReqBuilder.setIndicesOptions(searchRequest.indicesOptions());
        matchReqBuilder.execute(new ActionListener<>() {

            @Override
            public void onResponse(PrefilterResponse canMatchSearchResponse) {
                try {
                    // The node's indices are overwritten here, from the listener's thread, once
                    // the response arrives.
                    String[] indices = resolveIndices(canMatchSearchResponse);
                    searchRequestNode.setConcreteIndices(indices);
                } finally {
                    // The future completes in finally so whenAllDone cannot hang if resolving or
                    // setting the indices throws.
                    actionFuture.complete(null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // The failure reaches whenAllDone's combined future, so stages chained after it do
                // not run.
                actionFuture.completeExceptionally(e);
            }

            private String[] resolveIndices(PrefilterResponse canMatchSearchResponse) {
                String[] indices = canMatchSearchResponse.getIndices();
                // If no index matches and the request has aggregations, the original indices are kept
                if (indices.length == 0 && searchRequestNode.getRequest().source().aggregations() != null) {
                    // Example: a node over three indices whose response lists none keeps all three
                    // when its request has aggregations.
                    return searchRequestNode.getConcreteIndices();
                }
                // Otherwise the response's list replaces the node's indices even when empty; with
                // no aggregations and no match, the node ends up with zero indices.
                return indices;
            }
        });
    }


}
