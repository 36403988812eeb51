/*
 * Sends one canMatch request per visited search node and narrows that node's concrete indices to
 * those the response reports as able to match. Each request is tracked as a future in a shared
 * list, so a caller visits the plan first and then calls awaitAll to wait until every node's index
 * list is updated. All requests from one visitor carry the start time taken when the visitor was
 * built.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.codec.ClusterContext;
import io.siren.federate.core.action.canmatch.CanMatchAction;
import io.siren.federate.core.action.canmatch.CanMatchRequestBuilder;
import io.siren.federate.core.action.canmatch.CanMatchResponse;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.querytree.ExpressionTree;
import io.siren.federate.core.planner.querytree.ExpressionTreeUtil;
import io.siren.federate.core.planner.plan.parser.EmptySearchNode;
import io.siren.federate.core.planner.plan.parser.NodeVisitor;
import io.siren.federate.core.planner.plan.parser.SearchRequestNode;
import io.siren.federate.core.planner.search.rewrite.QueryRewriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchType;

/**
 * Creates a canMatch request for each visited search node.
 */
public class CanMatchVisitor implements NodeVisitor<Void> {
    private final PlannerContext context;
    private final ClusterContext requestFactory;
    /**
     * Captured once at construction and passed to every canMatch request this visitor sends.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Filled by executeCanMatch; awaitAll only sees the futures added before it is called.
     */
    private final List<CompletableFuture<Void>> pendingFutures = new ArrayList<>();

    public CanMatchVisitor(PlannerContext context) {
        this.context = context;
        this.requestFactory = context.getQueryRegistry();
    }

    /**
     * Returns a future that completes once all canMatch requests complete.
     */
    public CompletableFuture<Void> awaitAll() {
        // With no visited nodes there is nothing to wait for, so an already completed future is
        // returned.
        if (pendingFutures.size() == 0) {
            return CompletableFuture.completedFuture(null);
        }
        // The combined future completes exceptionally if any canMatch request failed.
        return CompletableFuture.allOf(pendingFutures.toArray(new CompletableFuture[0]));
    }

    @Override
    public Void visitSearchRequest(SearchRequestNode searchRequestNode, List<Void> children) {
        executeCanMatch(searchRequestNode);
        return null;
    }

    @Override
    public Void visitEmptySearch(EmptySearchNode searchRequestNode, List<Void> children) {
        // An EmptySearchNode is passed where a SearchRequestNode is expected, so it goes through
        // the same canMatch path.
        executeCanMatch(searchRequestNode);
        return null;
    }

    public void executeCanMatch(SearchRequestNode searchRequestNode) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        // Registered before the request is sent, so awaitAll covers it whenever the response
        // arrives.
        this.pendingFutures.add(actionFuture);
        org.elasticsearch.action.search.SearchRequest searchRequest =
                requestFactory.prepareSearchRequest(searchRequestNode.getSearchRequest());
        // The node's expression tree is rewritten against the runtime mapping names of the
        // prepared request and becomes its query.
        ExpressionTree rewritten = QueryRewriter.rewrite(
                searchRequestNode.getExpressionTree(), searchRequest.source().runtimeMappings().keySet());
        searchRequest.source().query(ExpressionTreeUtil.toQuery(rewritten));
        searchRequest.requestCache(false);
        searchRequest.allowPartialSearchResults(false);
        searchRequest.searchType(SearchType.QUERY_THEN_FETCH);

        CanMatchRequestBuilder matchReqBuilder = new CanMatchRequestBuilder(context.getClient(), CanMatchAction.INSTANCE);
        matchReqBuilder.setIndices(searchRequestNode.getConcreteIndices());
        matchReqBuilder.setSearchRequest(searchRequest);
        matchReqBuilder.setStartTime(startTime);
        matchReqBuilder.setIndicesOptions(searchRequest.indicesOptions());

        matchReqBuilder.execute(new ActionListener<CanMatchResponse>()  {
            @Override
            public void onFailure(Exception e) {
                actionFuture.completeExceptionally(e);
            }

            @Override
            public void onResponse(CanMatchResponse canMatchSearchResponse) {
                try {
                    String[] indices = resolveIndices(canMatchSearchResponse);
                    searchRequestNode.setConcreteIndices(indices);
                } finally {
                    // The finally block completes the future even if resolving or setting indices
                    // throws, so awaitAll is not left waiting; in that case the node keeps its old
                    // indices.
                    actionFuture.complete(null);
                }
            }

            private String[] resolveIndices(CanMatchResponse canMatchSearchResponse) {
                String[] indices = canMatchSearchResponse.getMatchedIndices();
                // When no index matches but the request has aggregations, the node keeps its
                // current index list instead of an empty one: matched [] with aggregations keeps
                // the original indices, matched [] without aggregations clears them.
                if (indices.length == 0 && searchRequest.source().aggregations() != null) {
                    return searchRequestNode.getConcreteIndices();
                }
                return indices;
            }
        });
    }
}
