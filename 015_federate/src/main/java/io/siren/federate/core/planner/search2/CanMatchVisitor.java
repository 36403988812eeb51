/*
 * Narrows each search request node to the indices that can match its query, using asynchronous
 * can-match actions. Each visit rewrites the node's resolved request and sends it with the node's
 * current concrete indices, then writes the returned indices back into the node. One future per
 * visit is kept in `pendingFutures`, and `allDone` combines them, so callers must finish visiting
 * before they call it. All requests from one visitor share the start time taken when it was built.
 */
package io.siren.federate.core.planner.search2;

import io.siren.federate.core.action.canmatch.CanMatchAction;
import io.siren.federate.core.action.canmatch.CanMatchRequestBuilder;
import io.siren.federate.core.action.canmatch.CanMatchResponse;
import io.siren.federate.core.codec.ClusterContext;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.schema.RuntimeQueryRewriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.QueryBuilder;

public class CanMatchVisitor implements CanMatchNodeVisitor<Void> {
    private final PlannerContext context;
    private final ClusterContext clusterState;
    private final RuntimeQueryRewriter queryRewriter = new RuntimeQueryRewriter();
    /**
     * Taken once at construction, so every can-match request from this visitor carries the same
     * start time.
     */
    private final long startTimeMillis = System.currentTimeMillis();
    private final List<CompletableFuture<Void>> pendingFutures = new ArrayList<>();

    public CanMatchVisitor(PlannerContext context) {
        this.context = context;
        this.clusterState = context.getQueryRegistry();
    }

    /**
     * Takes a snapshot of the futures registered so far, so visits made later are not awaited.
     * With no visits it returns an already completed future, and it fails if any action fails.
     */
    public CompletableFuture<Void> allDone() {
        if(pendingFutures.size() == 0) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.allOf(pendingFutures.toArray(new CompletableFuture[0]));
    }

    @Override
    public Void visit(SearchRequestNode searchRequestNode, List<Void> list) {
        visitSearchRequestNode(searchRequestNode);
        return null;
    }

    /**
     * Join nodes get the same treatment as plain search request nodes.
     */
    @Override
    public Void visit(JoinSearchRequestNode searchRequestNode, List<Void> list) {
        visitSearchRequestNode(searchRequestNode);
        return null;
    }

    public void visitSearchRequestNode(SearchRequestNode searchRequestNode) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        // The future is registered before the request is sent, so an `allDone` call made right
        // after visiting also waits for this response.
        pendingFutures.add(actionFuture);

        SearchRequest searchRequest = clusterState.resolveRequest(searchRequestNode.getSearchRequest());
        // Runtime mappings are used to rewrite the query, and the request then asks for no request
        // cache, no partial results and query-then-fetch.
        QueryBuilder queryBuilder = queryRewriter.rewrite(searchRequest.source().query(), searchRequest.source().runtimeMappings());
        searchRequest.source().query(queryBuilder);
        searchRequest.requestCache(false);
        searchRequest.allowPartialSearchResults(false);
        searchRequest.searchType(SearchType.QUERY_THEN_FETCH);

        var matchReqBuilder = new CanMatchRequestBuilder(context.getClient(), CanMatchAction.INSTANCE);
        // The node must already have concrete indices, because `getConcreteIndices` asserts they
        // are non-null.
        matchReqBuilder.setIndices(searchRequestNode.getConcreteIndices());
        matchReqBuilder.setSearchRequest(searchRequest);
        matchReqBuilder.setStartTimeMillis(startTimeMillis);
        matchReqBuilder.setIndicesOptions(searchRequest.indicesOptions());
        matchReqBuilder.execute(new ActionListener<>() {
            @Override
            public void onResponse(CanMatchResponse canMatchSearchResponse) {
                // `finally` completes the future normally even if updating the indices throws, so
                // `allDone` cannot hang on this node.
                try {
                    String[] indices = resolveIndices(canMatchSearchResponse);
                    searchRequestNode.setConcreteIndices(indices);
                } finally {
                    actionFuture.complete(null);
                }
            }

            private String[] resolveIndices(CanMatchResponse canMatchSearchResponse) {
                String[] indices = canMatchSearchResponse.getIndices();
                // Aggregations still need to run when no index matches, so keep the original indices
                if(indices.length == 0 && searchRequest.source().aggregations() != null) {
                    return searchRequestNode.getConcreteIndices();
                } else {
                    return indices;
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Fails the node's future, which makes the future from `allDone` complete
                // exceptionally.
                actionFuture.completeExceptionally(e);
            }
        });
    }
}
