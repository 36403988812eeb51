/*
 * Sends one prefilter request for each search node visited, and on response narrows the node's
 * index list to the indices the prefilter returns. Every request's completion is kept in
 * pendingFutures, so the plan is visited first and awaitAll is called afterwards to wait for all
 * of them. All requests carry the start time captured when the visitor is constructed.
 */
package io.siren.federate.core.planner.execution;

import io.siren.federate.core.util.SearchRequestCloner;
import io.siren.federate.core.action.prefilter.PrefilterAction;
import io.siren.federate.core.action.prefilter.PrefilterRequestBuilder;
import io.siren.federate.core.action.prefilter.PrefilterResponse;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.calcite.expression.ExpressionTreeUtils;
import io.siren.federate.core.planner.calcite.expression.TreeNode;
import io.siren.federate.core.planner.internal.rewrite.ExpressionRewriter;
import io.siren.federate.core.planner.internal.plan.MultiSearchRequestNode;
import io.siren.federate.core.planner.internal.plan.PlanVisitor;
import io.siren.federate.core.planner.internal.plan.SearchRequestNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchType;

public class PrefilterPlanVisitor implements PlanVisitor<Void> {

  private final PlannerContext plannerContext;

  private final SearchRequestCloner searchRequestCloner;

  /**
   * Captured once at construction, so every prefilter request sent by this visitor reports the
   * same start time.
   */
  private final long startTimeMillis = System.currentTimeMillis();

  private final List<CompletableFuture<Void>> pendingFutures = new ArrayList<>();

  public PrefilterPlanVisitor(PlannerContext context) {
    this.plannerContext = context;
    this.searchRequestCloner = context.getSearchRequestCloner();
  }

  public CompletableFuture<Void> awaitAll() {
    // With no visited nodes, an already-completed future is returned; otherwise the combined
    // future fails if any single prefilter request failed.
    if (pendingFutures.size() == 0) {
      return CompletableFuture.completedFuture(null);
    }
    return CompletableFuture.allOf(pendingFutures.toArray(new CompletableFuture[0]));
  }

  @Override
  public Void visit(SearchRequestNode searchRequestNode, List<Void> list) {
    sendSearchRequest(searchRequestNode);
    return null;
  }

  @Override
  public Void visit(MultiSearchRequestNode searchRequestNode, List<Void> list) {
    sendSearchRequest(searchRequestNode);
    return null;
  }

  public void sendSearchRequest(SearchRequestNode searchRequestNode) {
    CompletableFuture<Void> actionFuture = new CompletableFuture<>();
    // The future is registered before the request is sent, so an awaitAll call made after visiting
    // includes it even while the response is still pending.
    pendingFutures.add(actionFuture);

    // The node's request is cloned so the query rewrite and flag changes below do not alter the
    // request the node keeps.
    SearchRequest searchRequest = searchRequestCloner.cloneRequest(searchRequestNode.getSearchRequest());
    // The node's expression tree is rewritten with the names of the request's runtime-mapped
    // fields and becomes the clone's query.
    TreeNode rewritten = ExpressionRewriter.rewrite(searchRequestNode.getExpressionTree(), searchRequest.source().runtimeMappings().keySet());
    searchRequest.source().query(ExpressionTreeUtils.toQuery(rewritten));
    searchRequest.requestCache(false);
    searchRequest.allowPartialSearchResults(false);
    searchRequest.searchType(SearchType.QUERY_THEN_FETCH);

    PrefilterRequestBuilder matchReqBuilder = new PrefilterRequestBuilder(plannerContext.getClient(), PrefilterAction.INSTANCE);
    matchReqBuilder.setIndices(searchRequestNode.getIndices());
    matchReqBuilder.setSearchRequest(searchRequest);
    matchReqBuilder.setStartTimeMillis(startTimeMillis);
    matchReqBuilder.setIndicesOptions(searchRequest.indicesOptions());
    matchReqBuilder.execute(new ActionListener<PrefilterResponse>() {
      @Override
      public void onResponse(PrefilterResponse canMatchSearchResponse) {
        // The future is completed in finally, so awaitAll is never left waiting even if index
        // extraction or setIndices throws.
        try {
          String[] indices = extractIndices(canMatchSearchResponse);
          searchRequestNode.setIndices(indices);
        } finally {
          actionFuture.complete(null);
        }
      }

      @Override
      public void onFailure(Exception e) {
        actionFuture.completeExceptionally(e);
      }

      private String[] extractIndices(PrefilterResponse canMatchSearchResponse) {
        String[] indices = canMatchSearchResponse.getIndices();
        // An empty result keeps the node's original indices only when the request has
        // aggregations; for example, a prefilter result of [] leaves an aggregating node
        // unchanged, but a non-aggregating node gets an empty index array.
        if (indices.length == 0 && searchRequest.source().aggregations() != null) {
          return searchRequestNode.getIndices();
        } else {
          return indices;
        }
      }
    });
  }

}
