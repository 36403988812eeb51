/*
 * Estimates how many values a field holds per document by sampling documents from a scan's
 * concrete indices with one Elasticsearch search. Both public estimate methods lead to
 * computeAverage, which builds a randomly scored query and adds a sampler aggregation with a value
 * count sub-aggregation. It sends the request through the context's stats cache and divides the
 * value count by the sampled document count. Elapsed time is recorded in the context stats whether
 * the search succeeds or fails, and the response is released once read.
 */
package io.siren.federate.core.planner.logical.cost.estimate;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.relational.optimizer.CostContext;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.statistics.RandomScoreFunctionBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.sampler.Sampler;
import org.elasticsearch.search.aggregations.metrics.ValueCount;

public class AverageValueEstimator extends EstimatorBase {

  /**
   * Each shard contributes at most this many top-scoring documents to the sample, so two shards
   * sample at most 200 documents.
   */
  private final static int SAMPLE_SHARD_SIZE = 100;

  /**
   * Estimates the average number of values per document of the scan
   */
  public double estimate(CostContext context, RelNode relNode,
      String field) {
    // Any node that is not a TableFunctionScan is rejected with IllegalArgumentException; a
    // matching node is cast to LogicalTableFunctionScan before delegating.
    if (relNode instanceof TableFunctionScan) {
      return estimate(context, (LogicalTableFunctionScan) relNode, field);
    } else {
      throw new IllegalArgumentException("Illegal RelNode (" + relNode.getClass().getSimpleName()
          + ") passed to " + this.getClass().getSimpleName());
    }
  }

  /**
   * Estimates the average number of values per document of the scan
   */
  public double estimate(CostContext context, LogicalTableFunctionScan tableFunctionScan,
      String field) {

    // Only the concrete indexes, indices options and runtime mappings reach computeAverage, not
    // the scan's filter expression, so the sample is drawn from every document of the indices that
    // passes the field filter; absent runtime mappings become an empty map.
    return computeAverage(
        tableFunctionScan.getIndexTable().getConcreteIndexes(),
        tableFunctionScan.getRexSearchRequest().getIndicesOptions(),
        Optional.ofNullable(tableFunctionScan.getRexSearchRequest().getRuntimeMappings()).orElse(Collections.emptyMap()),
        field, context);
  }

  /**
   * Computes the average number of values per document for the field on a sample of documents.
   * If no sampled document has the field then we return 1.
   */
  private double computeAverage(String[] indices, IndicesOptions indicesOptions,
      Map<String, Object> runtimeMappings, String field, CostContext context) {
    if (field == null) {
      throw new NullPointerException("AverageValues metric must be computed with a field");
    }
    // we assume that the metadata field _id is always set so we do not fire a request here
    if (field.equals("_id")) {
      // Returning here happens before the timer starts, so no average-value time is recorded for
      // _id.
      return 1;
    }

    long start = System.currentTimeMillis();
    // deterministic seed for the random scoring of the sample
    int seed = Objects.hash(Arrays.hashCode(indices), field);
    boolean isRuntimeField = runtimeMappings.containsKey(field);

    BoolQueryBuilder qb = QueryBuilders.boolQuery();
    // for runtime field we only accept the match all query
    if (isRuntimeField) {
      qb.filter(QueryBuilders.matchAllQuery());
    } else {
      qb.filter(QueryBuilders.existsQuery(field));
    }

    // The preference is a string derived from the indices, field and query, so repeating the
    // estimate for the same inputs sends the same preference.
    String preference = Integer.toString(Objects.hash(Arrays.hashCode(indices), field, qb));
    AggregationBuilder agg = AggregationBuilders.sampler("average_values_sample").shardSize(
        SAMPLE_SHARD_SIZE).subAggregation(AggregationBuilders.count("count").field(field));
    // Scoring the filtered documents with the seeded random function makes the sampler keep a
    // random but repeatable subset; size 0 returns only aggregations, no hits.
    SearchRequestBuilder builder = prepareSearch(context.client,
        indices, indicesOptions, preference, true, runtimeMappings)
        .setSize(0)
        .setQuery(QueryBuilders.functionScoreQuery(qb,
            new FunctionScoreQueryBuilder.FilterFunctionBuilder[] {
                new FunctionScoreQueryBuilder.FilterFunctionBuilder(qb, new RandomScoreFunctionBuilder(seed))}))
        .addAggregation(agg);
    final SearchResponse response;
    try {
      response = context.statsCache.search(context.client, builder.request());
    } catch (Throwable e) {
      throw new PlannerException(
          "Unable to compute the average values on field {} for indices {}", e,
          field, indices);
    } finally {
      context.stats.recordAverageValue(System.currentTimeMillis() - start);
    }

    try {
      Sampler samplerRes = response.getAggregations().get("average_values_sample");
      ValueCount countRes = samplerRes.getAggregations().get("count");
      // An empty sample, for example when no document has the field, yields 1 instead of dividing
      // by zero.
      if (samplerRes.getDocCount() == 0) {
        return 1;
      }
      // Example: 200 sampled documents holding 500 values in total give 500 / 200.0 = 2.5.
      return countRes.getValue() / (double) samplerRes.getDocCount();
    } finally {
      response.decRef();
    }
  } }
