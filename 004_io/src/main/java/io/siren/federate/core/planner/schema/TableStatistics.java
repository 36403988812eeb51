/*
 * Supplies the planner with statistics drawn from searches on a fixed set of indices. It can take
 * a seeded sample of documents that hold a field, an exact hit count for a query, and the average
 * number of values per document for a field. Each search uses a preference string hashed from the
 * indices, field and query, so repeated calls go to the same shard copies. Each search also turns
 * off the request cache, runs through the StatsCache found in the planner context, and records its
 * time in the VolcanoReport. Any failed shard aborts with PlanException.
 */
package io.siren.federate.core.planner.schema;

import com.google.common.collect.ImmutableList;

import io.siren.federate.core.planner.ElasticsearchContext;
import io.siren.federate.core.planner.PlanException;
import io.siren.federate.core.planner.VolcanoReport;
import io.siren.federate.core.planner.cache.StatsCache;
import io.siren.federate.core.planner.statistics.SampleScoreFunction;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.calcite.plan.Context;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelReferentialConstraint;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.commons.lang3.NotImplementedException;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.sampler.Sampler;
import org.elasticsearch.search.aggregations.metrics.ValueCount;

public class TableStatistics implements Statistic {

  /**
   * Read once in the constructor, so a dynamic change reaches only statistics objects built
   * afterwards.
   */
  public static final Setting<Boolean> USE_QUERY_SETTING = Setting.boolSetting("siren.planner.volcano.stats.use_query", false,
      Setting.Property.NodeScope, Setting.Property.Dynamic);

  private static final int DEFAULT_SHARD_SIZE = 100;
  /**
   * Removes joins from queries before they are used for statistics, so only the non-join filters
   * narrow the counted or sampled documents.
   */
  private final JoinAllRewriter queryRewriter = new JoinAllRewriter();
  private final boolean useQuery;
  private final Client client;
  private final String[] indices;

  public TableStatistics(final ElasticsearchContext context, final String[] indices){
    this.client = context.getClient();
    this.useQuery = context.getClusterService().getClusterSettings().get(USE_QUERY_SETTING);
    this.indices = indices;
  }

  /**
   * The context must unwrap to a VolcanoReport and a StatsCache. The response's hits are the
   * sample, limited to sampleSize and fetching only fieldName from the source.
   */
  public SearchHits sample(SearchRequest searchRequest, int sampleSize, String fieldName, Context context) {
    if (fieldName == null) {
      throw new NullPointerException("Sample metric must be computed with a field");
    }
    long start = System.currentTimeMillis();
    final VolcanoReport volcanoReport = context.unwrap(VolcanoReport.class);
    final StatsCache statsCache = context.unwrap(StatsCache.class);
    // Depends only on the indices and the field, so the same pair always gives the same seed to
    // the sampling score function.
    int seed = Objects.hash(Arrays.hashCode(indices), fieldName);
    QueryBuilder qb;
    // With the setting off, the request's own query is ignored and every document holding the
    // field is eligible.
    if (useQuery) {
      qb = QueryBuilders.boolQuery()
          .filter(QueryBuilders.existsQuery(fieldName))
          .filter(queryRewriter.rewrite(searchRequest.source().query()));
    } else {
      qb = QueryBuilders.boolQuery()
          .filter(QueryBuilders.existsQuery(fieldName));
    }
    // Includes the full query, so a change to the filters also changes which shard copies serve
    // the request.
    String preference = Integer.toString(Objects.hash(Arrays.hashCode(indices), fieldName, qb));
    SearchRequestBuilder requestBuilder = newRequestBuilder(searchRequest, preference)
        .setSize(sampleSize)
        .setFetchSource(fieldName, null)
        .setQuery(QueryBuilders.functionScoreQuery(qb,
            new FunctionScoreQueryBuilder.FilterFunctionBuilder[]{
                new FunctionScoreQueryBuilder.FilterFunctionBuilder(
                    qb,
                    new SampleScoreFunction(seed)
                )}));
    SearchResponse searchResponse = statsCache.execute(client, requestBuilder.request());
    volcanoReport.addSampleTime(System.currentTimeMillis() - start);
    // Only the first shard failure's cause is kept in the exception; any partial hits are
    // discarded.
    if (searchResponse.getFailedShards() > 0) {
      throw new PlanException(
          "Unable to get a sample of indices {} with query {}",
          searchResponse.getShardFailures()[0].getCause(),
          searchRequest.indices(),
          searchRequest.source().query()
      );
    }
    return searchResponse.getHits();
  }

  /**
   * Unlike sample, this always applies the given query after joins have been rewritten to
   * match_all. No useQuery check is made here.
   */
  public long count(SearchRequest searchRequest, QueryBuilder queryBuilder, Context context) {
    long start = System.currentTimeMillis();
    final VolcanoReport volcanoReport = context.unwrap(VolcanoReport.class);
    final StatsCache statsCache = context.unwrap(StatsCache.class);
    QueryBuilder qb = queryRewriter.rewrite(queryBuilder);
    String preference = Integer.toString(Objects.hash(Arrays.hashCode(indices), qb));
    SearchRequestBuilder requestBuilder = newRequestBuilder(searchRequest, preference)
        .setTrackTotalHits(true)
        .setSize(0)
        .setQuery(qb);
    SearchResponse searchResponse = statsCache.execute(client, requestBuilder.request());
    volcanoReport.addCountTime(System.currentTimeMillis() - start);
    if (searchResponse.getFailedShards() > 0) {
      throw new PlanException(
          "Unable to get the number of hits with query {} on indices {}",
          searchResponse.getShardFailures()[0].getCause(),
          queryBuilder, searchRequest.indices()
      );
    }
    // With total tracking on, this value is the exact number of matching documents.
    return searchResponse.getHits().getTotalHits().value;
  }

  /**
   * Returns the average number of values per document for the field, measured on a sample rather
   * than the whole index.
   */
  public Double averageValues(SearchRequest searchRequest, String fieldName, Context context) {
    if (fieldName == null) {
      throw new NullPointerException("AverageValues metric must be computed with a field");
    }
    final VolcanoReport volcanoReport = context.unwrap(VolcanoReport.class);
    final StatsCache statsCache = context.unwrap(StatsCache.class);
    long start = System.currentTimeMillis();
    int seed = Objects.hash(Arrays.hashCode(indices), fieldName);
    QueryBuilder qb;
    if (useQuery) {
      qb = QueryBuilders.boolQuery()
          .filter(queryRewriter.rewrite(searchRequest.source().query()))
          .filter(QueryBuilders.existsQuery(fieldName));
    } else {
     qb = QueryBuilders.boolQuery()
          .filter(QueryBuilders.existsQuery(fieldName));
    }
    String preference = Integer.toString(Objects.hash(Arrays.hashCode(indices), fieldName, qb));
    AggregationBuilder agg = AggregationBuilders.sampler("average_values_sample")
        .shardSize(DEFAULT_SHARD_SIZE)
        .subAggregation(AggregationBuilders.count("count").field(fieldName));
    SearchRequestBuilder builder = newRequestBuilder(searchRequest, preference)
        .setSize(0)
        .setQuery(QueryBuilders.functionScoreQuery(qb,
            new FunctionScoreQueryBuilder.FilterFunctionBuilder[]{
                new FunctionScoreQueryBuilder.FilterFunctionBuilder(
                    qb,
                    new SampleScoreFunction(seed)
                )}))
        .addAggregation(agg);
    SearchResponse response = statsCache.execute(client, builder.request());
    volcanoReport.addAverageTime(System.currentTimeMillis() - start);
    if (response.getFailedShards() > 0) {
      throw new PlanException(
          "Unable to compute the average values on field {} for indices {}",
          response.getShardFailures()[0].getCause(),
          fieldName,
          searchRequest.indices()
      );
    }
    Sampler s = response.getAggregations().get("average_values_sample");
    ValueCount count = s.getAggregations().get("count");
    // Divides value count by sampled documents. For example, 250 values over 100 documents gives
    // 2.5. If the sample is empty, both are 0 and the result is NaN.
    return (double) count.getValue() / s.getDocCount();
  }

  private SearchRequestBuilder newRequestBuilder(SearchRequest base, String preference) {
    // Only the indices options come from the base request; the indices are always this object's
    // own, and the query is set by the caller.
    return new SearchRequestBuilder(client, SearchAction.INSTANCE)
        .setIndicesOptions(base.indicesOptions())
        .setRequestCache(false)
        .setPreference(preference)
        .setIndices(this.indices);
  }

  /**
   * Not supported: always throws {@link NotImplementedException}.
   */
  public Double getRowCount() {
    throw new NotImplementedException("not available in siren");
  }

  /**
   * @param columns Ordinals of key columns
   * @return  always false, as key information is not available
   */
  public boolean isKey(ImmutableBitSet columns) {
    // Reporting no keys means the planner cannot assume any column set is unique.
    return false;
  }

  public List<RelReferentialConstraint> getReferentialConstraints() {
    // No referential constraints are reported between this table and any other.
    return ImmutableList.of();
  }

  /**
   * @return an empty list, as the collation of rows is not known
   */
  public List<RelCollation> getCollations() {
    return ImmutableList.of();
  }

  /**
   * @return the default distribution
   */
  public RelDistribution getDistribution() {
    return RelDistributionTraitDef.INSTANCE.getDefault();
  }
}
