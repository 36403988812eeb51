/*
 * For each plan node it visits, sends an asynchronous can-match prefilter request built from a
 * stripped copy of the node's search request, then narrows the node's resolved indices to the ones
 * the response returns. The copy has no sorts, a source created if none is present, a query
 * rewritten by MatchAllQueryRewriter against the request's runtime mappings, no request cache, no
 * partial results, and the query-then-fetch search type. Each request registers a future that
 * completes when its response or failure arrives, and allPending combines those futures so a
 * caller can wait for every prefilter started so far. The node's resolved indices must already be
 * set, since they are the targets of the prefilter.
 */
package io.siren.federate.core.planner.rewrite;

import io.siren.federate.core.action.prefilter.CanMatchRequestBuilder;
import io.siren.federate.core.action.prefilter.PrefilterResponse;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.elasticsearch.MatchAllQueryRewriter;
import io.siren.federate.core.util.SearchRequestCloner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class PrefilterVisitor implements io.siren.federate.core.planner.rewrite.PlanVisitor<Void> {

    private final PlannerContext planContext;
    /**
     * The request is passed through cloneRequest, and the result is what the steps below modify.
     */
    private final SearchRequestCloner requestCopier;
    /** Remove all non-applicable fields from queries */
    private final MatchAllQueryRewriter queryRewriter = new MatchAllQueryRewriter();
    /* Creation time of this visitor, passed to every prefilter request. */
    private final long startTimeMillis = System.currentTimeMillis();
    /**
     * One future per prefilterRequest call made on this instance.
     */
    private final List<CompletableFuture<Void>> pendingFutures = new ArrayList<>();

    public PrefilterVisitor(PlannerContext context) {
        this.planContext = context;
        this.requestCopier = context.getRegistryHolder();
    }

    public CompletableFuture<Void> allPending() {
        // With nothing started there is nothing to wait for, so an already completed future is
        // returned.
        if (pendingFutures.size() == 0) {
            return CompletableFuture.completedFuture(null);
        }
        // Completes when every pending future has completed, and completes exceptionally if any of
        // them failed.
        return CompletableFuture.allOf(pendingFutures.toArray(new CompletableFuture[0]));
    }

    @Override
    public Void visit(SearchRequestNode searchRequestNode, List<Void> list) {
        // Root nodes and join nodes take the same path; the list of child results is not used.
        prefilterRequest(searchRequestNode);
        return null;
    }

    @Override
    public Void visit(JoinNode searchRequestNode, List<Void> list) {
        prefilterRequest(searchRequestNode);
        return null;
    }

    public void prefilterRequest(SearchRequestNode searchRequestNode) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        // The future is registered before the request is sent, so an allPending call made after
        // this method returns also waits for this response.
        pendingFutures.add(actionFuture);
        SearchRequest searchRequest = requestCopier.cloneRequest(searchRequestNode.getSearchRequest());

        // drop the sorts from the prefilter copy of the request
        if (searchRequest.source() != null && searchRequest.source().sorts() != null) {
            searchRequest.source().sorts().clear();
        }
        // Ensures a source exists, because the following steps call source() without a null check.
        if (searchRequest.source() == null) {
            searchRequest.source(new SearchSourceBuilder());
        }

        // remove all non-applicable fields from the query
        QueryBuilder queryBuilder = queryRewriter.rewriteQuery(searchRequest.source().query(), searchRequest.source().runtimeMappings());
        // The rewritten query is set back on the copy, so it is the query the can-match request
        // evaluates.
        searchRequest.source().query(queryBuilder);

        // don't cache prefilter responses
        searchRequest.requestCache(false);
        // don't allow partial results from prefilter phase
        searchRequest.allowPartialSearchResults(false);
        // prefilter with query then fetch
        searchRequest.searchType(SearchType.QUERY_THEN_FETCH);
        // The request targets the node's currently resolved indices, and every request from this
        // visitor carries the same start time.
        CanMatchRequestBuilder matchReqBuilder = new CanMatchRequestBuilder(planContext.getClient());
        matchReqBuilder.setIndices(searchRequestNode.getResolvedIndices());
        matchReqBuilder.setSearchRequest(searchRequest);
        matchReqBuilder.setStartTimeMillis(this.startTimeMillis);
        matchReqBuilder.setIndicesOptions(searchRequest.indicesOptions());

        matchReqBuilder.execute(new ActionListener<PrefilterResponse>() {

            @Override
            public void onResponse(PrefilterResponse canMatchSearchResponse) {
                // finally completes the future even when resolving or storing the indices throws,
                // so allPending is never left waiting.
                try {
                    String[] indices = resolveIndices(canMatchSearchResponse);
                    searchRequestNode.setResolvedIndices(indices);
                } finally {
                    actionFuture.complete(null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // The failure is passed to the future, and from there to the combined future from
                // allPending.
                actionFuture.completeExceptionally(e);
            }

            private String[] resolveIndices(PrefilterResponse canMatchSearchResponse) {
                String[] indices = canMatchSearchResponse.getIndices();
                // Example: no index can match and the copy has aggregations, so the node keeps its
                // previous indices. With no aggregations, the empty array is stored and the node
                // targets no indices.
                if (
                // no more indices for this query
                indices.length == 0
                // but the request has aggregations, so keep the original indices
                && searchRequest.source().aggregations() != null) {
                    return searchRequestNode.getResolvedIndices();
                }
                return indices;
            }

        });

    }

}
