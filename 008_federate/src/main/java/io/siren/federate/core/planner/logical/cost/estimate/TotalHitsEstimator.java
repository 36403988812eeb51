/*
 * Counts, with one Elasticsearch search that tracks total hits, how many documents of a scan match
 * its filter expression and hold a given field. estimate accepts only a LogicalTableFunctionScan
 * and delegates to estimateScan, which requires a non-null field and passes indices, options,
 * expression tree and runtime mappings to countHits. countHits normalizes the filter and adds an
 * exists or match all clause. It sends the request through the context's stats cache and records
 * the elapsed time in the context stats on success or failure.
 */
package io.siren.federate.core.planner.logical.cost.estimate;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.relational.optimizer.CostContext;
import io.siren.federate.core.planner.plan.TreeNode;
import io.siren.federate.core.planner.plan.ExpressionNormalizer;
import io.siren.federate.core.planner.sql.logical.FilterNormalizer;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.calcite.rel.RelNode;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class TotalHitsEstimator extends EstimatorBase {

  /**
   * Estimates the total number of valid values with the provided filter and field combination.
   */
  public double estimate(CostContext context, RelNode relNode, String field) {
    // Only a LogicalTableFunctionScan is accepted. Any other node is an illegal argument.
    switch (relNode) {
      case LogicalTableFunctionScan tableFunctionScan:
        return estimateScan(context, tableFunctionScan, field);
      default:
        throw new IllegalArgumentException(String.format("Illegal RelNode (%s) passed to %s",
            relNode.getClass().getSimpleName(), this.getClass().getSimpleName()));
    }
  }

  /**
   * Estimates the total number of hits defined with the provided indices and filters via a search
   * request that tracks the total hits
   */
  public double estimateScan(CostContext context, LogicalTableFunctionScan tableFunctionScan,
      String field) {
    if (field == null) {
      throw new NullPointerException("Total hits must be computed with a field");
    }
    return countHits(
        tableFunctionScan.getIndexTable().getConcreteIndexes(),
        tableFunctionScan.getRexSearchRequest().getIndicesOptions(),
        tableFunctionScan.getRexSearchRequest().getExpressionTree(),
        Optional.ofNullable(tableFunctionScan.getRexSearchRequest().getRuntimeMappings()).orElse(Collections.emptyMap()),
        context, field);
  }

  /**
   * Count the total number of hits for the indices and query
   */
  private long countHits(String[] indices, IndicesOptions indicesOptions,
      TreeNode expressionTreeNode, Map<String, Object> runtimeMappings, CostContext context,
      String field) {
    long start = System.currentTimeMillis();
    boolean isRuntimeField = runtimeMappings.containsKey(field);
    // The filter expression is normalized against the runtime field names before it becomes a
    // query, and is added as a filter clause of the bool query.
    TreeNode rewritten = FilterNormalizer.normalize(expressionTreeNode, runtimeMappings.keySet());
    BoolQueryBuilder qb = QueryBuilders.boolQuery().filter(ExpressionNormalizer.toQueryBuilder(rewritten));
    // for runtime field we only accept the match all query
    if (isRuntimeField) {
      qb.filter(QueryBuilders.matchAllQuery());
    } else {
      qb.filter(QueryBuilders.existsQuery(field));
    }

    // The preference hashes the original expression tree, not the rewritten one, together with the
    // indices and field.
    String preference = Integer.toString(
        Objects.hash(Arrays.hashCode(indices), field, expressionTreeNode));
    // Tracking total hits makes the reported count exact instead of a lower bound, and size 0
    // fetches no documents.
    SearchRequestBuilder requestBuilder = prepareSearch(context.client,
        indices, indicesOptions, preference, true, runtimeMappings)
        .setTrackTotalHits(true)
        .setSize(0)
        .setQuery(qb);
    final long value;
    try {
      SearchResponse response = context.statsCache.search(context.client,
          requestBuilder.request());
      try {
        // The inner finally releases the response even when reading the count fails; any failure,
        // including a failed search, is rethrown as PlannerException.
        value = response.getHits().getTotalHits().value;
      } finally {
        response.decRef();
      }
    } catch (Throwable e) {
      throw new PlannerException(
          "Unable to get the number of hits with query {} on indices {}", e, qb, indices);
    } finally {
      context.stats.recordTotalHits(System.currentTimeMillis() - start);
    }
    // Example: 1000 documents match the filter and 800 of them have the field, so 800 is returned
    // and widened to double by estimateScan.
    return value;
  }
}
