/*
 * Gives the Calcite planner statistics on a fixed set of Elasticsearch indices by running small
 * searches against them: a random sample of hits, an exact count of matching documents, and the
 * average number of values per document for a field. Each statistic builds a bool filter from two
 * parts. The first is the request's own query, with join-like sub-queries turned into match-all by
 * the rewriter. The second is an exists filter on the field, or a match-all filter for runtime
 * fields. Searches go through the SearchResponseCache found in the Calcite Context, and elapsed
 * time is reported to PlanStatistics. The Calcite Statistic methods report no row count, keys,
 * constraints or collations.
 */
package io.siren.federate.core.planner.elasticsearch;

import com.google.common.collect.ImmutableList;

import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.relational.optimizer.PlanStatistics;
import io.siren.federate.core.planner.cache.SearchResponseCache;
import io.siren.federate.core.planner.rewrite.QueryRewriter2;
import io.siren.federate.core.planner.statistics.RandomScoreFunctionBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.calcite.plan.Context;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelReferentialConstraint;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.commons.lang3.NotImplementedException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder.FilterFunctionBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.sampler.Sampler;
import org.elasticsearch.search.aggregations.metrics.ValueCount;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import static org.elasticsearch.index.query.QueryBuilders.boolQuery;
import static org.elasticsearch.index.query.QueryBuilders.existsQuery;
import static org.elasticsearch.index.query.QueryBuilders.functionScoreQuery;
import static org.elasticsearch.index.query.QueryBuilders.matchAllQuery;
import static org.elasticsearch.index.query.QueryBuilders.termsQuery;
import static org.elasticsearch.search.aggregations.AggregationBuilders.count;
import static org.elasticsearch.search.aggregations.AggregationBuilders.sampler;

/**
 * Calcite extension with statistics on the underlying data. Statistics are needed
 * for efficient query planning.
 */
public class ElasticsearchStatistic implements Statistic {

  /**
   * Dynamic node setting, false by default. It is read once in the constructor, so a later change
   * does not affect an existing instance. When true, getSample and averageValues also filter on
   * the rewritten request query; countHits always does.
   */
  @Deprecated
  public static final Setting<Boolean> USE_QUERY_STATS =
      Setting.boolSetting("siren.planner.volcano.stats.use_query", false, Setting.Property.NodeScope,
              Setting.Property.Dynamic, Setting.Property.Deprecated);

  /**
   * Used as the sampler shard size in averageValues: each shard contributes at most 100 of its top
   * randomly scored documents to the sample.
   */
  private static final int SAMPLE_SHARD_SIZE = 100;

  /**
   * Turns the request query into a plain filter usable for statistics: join, pass-through,
   * data-terms and doc-ids sub-queries become match-all.
   */
  private final QueryRewriter2 queryRewriter = new MatchAllQueryRewriter();

  private final boolean useQueryStats;

  private final Client client;

  /**
   * Every statistics search targets these indices rather than the incoming request's indices.
   * Their hash also feeds the random seeds and the preference strings.
   */
  private final String[] indices;

  /**
   * Fields in this set get a match-all filter instead of an exists filter in all three statistics.
   */
  private final Set<String> runtimeFields;

  /**
   * Create an Elasticsearch-specific statistic object.
   * @param context
   *    Planner context
   * @param indices
   *    The concrete indices the stats handle
   * @param runtimeFields
   *    The set of runtime fields of the indices
   */
  public ElasticsearchStatistic(PlannerContext context, String[] indices, Set<String> runtimeFields) {
    this.client = context.getClient();
    this.useQueryStats = context.getClusterService().getClusterSettings().get(USE_QUERY_STATS);
    this.indices = indices;
    this.runtimeFields = runtimeFields;
  }

  /**
   * Get a sample hits from the indices provided in {@link ElasticsearchStatistic#ElasticsearchStatistic}
   * @param sampleRequest
   *    Unsampled search to apply
   * @param sampleSize
   *    The maximum size of the sampler, maxSample for all shards
   * @param sampleMetric
   *    The field to be sampled on
   * @param context
   *    Planner context
   * @return
   *    Sampled search hits. Must be decRef'ed when done.
   */
  public SearchHits getSample(SearchRequest sampleRequest, int sampleSize,
                              String sampleMetric, Context context) {
    // The field is required both for the exists filter and for fetching its values.
    if (sampleMetric == null) {
      throw new NullPointerException("Sample metric must be computed with a field");
    }
    long start = System.currentTimeMillis();
    PlanStatistics reporter = context.unwrap(PlanStatistics.class);
    SearchResponseCache cache = context.unwrap(SearchResponseCache.class);
    // The seed depends only on the indices and the field, so repeated samples of the same field
    // rank documents the same way and return the same sample.
    int seed = Objects.hash(Arrays.hashCode(indices), sampleMetric);
    boolean isRuntimeField = runtimeFields.contains(sampleMetric);

    BoolQueryBuilder query = boolQuery();
    if (useQueryStats) {
      query.filter(queryRewriter.rewriteQuery(sampleRequest.source().query(), sampleRequest.source().runtimeMappings()));
    }
    if (isRuntimeField) {
      query.filter(matchAllQuery());
    } else {
      query.filter(existsQuery(sampleMetric));
    }

    // The preference is derived from the indices, the field and the full filter. Identical
    // statistic requests therefore carry identical preference strings and are routed to the same
    // shard copies.
    String preference = Integer.toString(Objects.hash(
            Arrays.hashCode(indices), sampleMetric, query));
    // The random score function is restricted by the same filter it wraps. The top sampleSize hits
    // by random score form the sample. Only the sampled field is fetched, without _source, and the
    // shard request cache is off.
    SearchRequestBuilder searchRequest = buildSearchRequest(sampleRequest, preference, false)
            .setSize(sampleSize)
            .setFetchSource(false)
            .addFetchField(sampleMetric)
            .setQuery(functionScoreQuery(
                    query,
                    new FilterFunctionBuilder[] {
                        new FilterFunctionBuilder(
                                query,
                                new RandomScoreFunctionBuilder(seed)
                        )
                    }
            ));
    try {
      SearchResponse response = cache.search(client, searchRequest.request());
      // tryIncRef takes a reference on the hits before the response is released, so the hits
      // outlive the response. The caller owns that reference.
      try {
        SearchHits hits = response.getHits();
        hits.tryIncRef();
        return hits;
      } finally {
        response.decRef();
      }
    } catch (Throwable e) {
      throw new PlannerException("Unable to get a sample of indices {} with query {}",
              e, sampleRequest.indices(), sampleRequest.source().query());
    } finally {
      reporter.recordSample(System.currentTimeMillis() - start);
    }
  }

  /**
   * Builds a tally of matching documents
   * @param countRequest
   *    Search having for query
   * @param countMetric
   *    The field to be counted on
   * @param filterValues
   *    Values used for filtered sample metric
   * @param context
   *    Planner context
   * @return
   *    document count
   */
  public long countHits(SearchRequest countRequest, String countMetric, Set<Object> filterValues, Context context) {
    if (countMetric == null) {
      throw new NullPointerException("Total hits must be computed with a field");
    }
    long start = System.currentTimeMillis();
    PlanStatistics reporter = context.unwrap(PlanStatistics.class);
    SearchResponseCache cache = context.unwrap(SearchResponseCache.class);
    boolean isRuntimeField = runtimeFields.contains(countMetric);

    // Unlike the other two statistics, the rewritten request query is always applied here,
    // whatever USE_QUERY_STATS says.
    BoolQueryBuilder query = boolQuery()
            .filter(queryRewriter.rewriteQuery(countRequest.source().query(), countRequest.source().runtimeMappings()));
    // Runtime fields count every match; a non-empty filterValues set counts documents whose field
    // holds one of the values; otherwise documents that have the field. For example, filterValues
    // {"a","b"} on field f counts matching documents where f is a or b.
    if (isRuntimeField) {
      query.filter(matchAllQuery());
    } else if (filterValues.size() > 0) {
      query.filter(termsQuery(countMetric, filterValues));
    } else {
      query.filter(existsQuery(countMetric));
    }
    String preference = Integer.toString(Objects.hash(
            Arrays.hashCode(indices), countMetric, query));
    // Exact total-hit tracking avoids Elasticsearch's default capped lower bound on the count.
    // Size 0 returns no hits, and the shard request cache is enabled.
    SearchRequestBuilder searchRequest = buildSearchRequest(countRequest, preference, true)
            .setTrackTotalHits(true)
            .setSize(0)
            .setQuery(query);
    try {
      SearchResponse response = cache.search(client, searchRequest.request());
      try {
        return response.getHits().getTotalHits().value;
      } finally {
        response.decRef();
      }
    } catch (Throwable e) {
      throw new PlannerException("Unable to get the number of hits with query {} on indices {}",
              e, query, countRequest.indices());
    } finally {
      reporter.recordTotalHits(System.currentTimeMillis() - start);
    }
  }

  public double averageValues(SearchRequest averageRequest,
                              String averageMetric,
                              Context context) {
    if (averageMetric == null) {
      throw new NullPointerException("AverageValues metric must be computed with a field");
    }
    // Returns before any search, so no timing is recorded for _id.
    if (averageMetric.equals("_id")) {
      // an id has a single value per document
      return 1;
    }

    PlanStatistics reporter = context.unwrap(PlanStatistics.class);
    SearchResponseCache cache = context.unwrap(SearchResponseCache.class);
    boolean isRuntimeField = runtimeFields.contains(averageMetric);

    long start = System.currentTimeMillis();
    int seed = Objects.hash(Arrays.hashCode(indices), averageMetric);
    BoolQueryBuilder query = boolQuery();
    if (useQueryStats) {
      query.filter(queryRewriter.rewriteQuery(averageRequest.source().query(), averageRequest.source().runtimeMappings()));
    }
    if (isRuntimeField) {
      query.filter(matchAllQuery());
    } else {
      query.filter(existsQuery(averageMetric));
    }
    String preference = Integer.toString(Objects.hash(Arrays.hashCode(indices), averageMetric, query));
    // The sampler keeps the top SAMPLE_SHARD_SIZE documents per shard by random score. value_count
    // counts the field's values inside that sample, and the result is values divided by sampled
    // documents.
    AggregationBuilder agg = sampler("average_values_sample")
            .shardSize(SAMPLE_SHARD_SIZE)
            .subAggregation(count("count").field(averageMetric));
    SearchRequestBuilder builder = buildSearchRequest(averageRequest, preference, true)
            .setSize(0)
            .setQuery(functionScoreQuery(
                    query,
                    new FilterFunctionBuilder[] {
                        new FilterFunctionBuilder(
                                query,
                                new RandomScoreFunctionBuilder(seed)
                        )
                    }
            ))
            .addAggregation(agg);

    // The response is declared outside the try so that it can be released only after the
    // aggregations are read. Timing covers the search alone.
    SearchResponse response = null;
    try {
      response = cache.search(client, builder.request());
    } catch (Throwable e) {
      throw new PlannerException("Unable to compute the average values on field {} for indices {}",
              e, averageMetric, averageRequest.indices());
    } finally {
      reporter.recordAverageValue(System.currentTimeMillis() - start);
    }
    try {
      Sampler samplerRes = response.getAggregations().get("average_values_sample");
      ValueCount countRes = samplerRes.getAggregations().get("count");
      // An empty sample yields 1 rather than dividing by zero. For example, 100 sampled documents
      // holding 250 values give 2.5.
      if (samplerRes.getDocCount() == 0) {
        return 1;
      }
      return ((double) countRes.getValue()) / samplerRes.getDocCount();
    } finally {
      response.decRef();
    }
  }

  /**
   * Copies the runtime mappings (an empty map when the request has no source) and the indices
   * options from the caller's request. It always searches this object's indices, with the caller's
   * preference and request-cache flag.
   */
  private SearchRequestBuilder buildSearchRequest(SearchRequest source, String preference, boolean requestCache) {
    return new SearchRequestBuilder(client)
            .setRuntimeMappings(Optional.ofNullable(source.source())
                    .map(SearchSourceBuilder::runtimeMappings)
                    .orElse(Collections.emptyMap()))
            .setIndicesOptions(source.indicesOptions())
            .setRequestCache(requestCache)
            .setPreference(preference)
            .setIndices(indices);
  }

  @Override
  public Double getRowCount() {
    // Always throws, so no row count can be obtained from this statistic.
    throw new NotImplementedException("not available in siren");
  }

  @Override
  public boolean isKey(ImmutableBitSet columns) {
    // No column set is ever reported as a unique key.
    return false;
  }

  @Override
  public List<RelReferentialConstraint> getReferentialConstraints() {
    return ImmutableList.of();
  }

  @Override
  public List<RelCollation> getCollations() {
    return ImmutableList.of();
  }

  @Override
  public RelDistribution getDistribution() {
    // Reports Calcite's default distribution trait.
    return RelDistributionTraitDef.INSTANCE.getDefault();
  }
}
