/*
 * Answers the planner's statistical questions about a set of indices by running small
 * Elasticsearch searches. sample fetches a fixed-size, seeded subset of documents with one field,
 * countHits counts documents matching the caller's query plus a field filter, and averageValues
 * estimates how many values a field holds per document from a per-shard sampler. All three pull a
 * SearchResponseCache and a StatisticsReport out of the Calcite context, send their request
 * through the cache, and record elapsed time even on failure. Each request copies runtime mappings
 * and index options from the caller's request but targets this object's indices, with a preference
 * string derived from indices, field and query. The Calcite Statistic methods report no keys,
 * collations or constraints, and row count is unsupported.
 */
package io.siren.federate.core.planner.elasticsearch;

import com.google.common.collect.ImmutableList;

import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.StatisticsReport;
import io.siren.federate.core.planner.cache.SearchResponseCache;
import io.siren.federate.core.planner.plan.QueryFilter;
import io.siren.federate.core.planner.statistics.FunctionScoreSeeder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.sampler.Sampler;
import org.elasticsearch.search.aggregations.metrics.ValueCount;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class TableStatistics implements Statistic {

    /**
     * Dynamic node setting read once in the constructor, so a later change only affects instances
     * created afterwards; when true, sample and averageValues also apply the caller's query.
     */
    @Deprecated
    public static final Setting<Boolean> USE_QUERY_SETTING = Setting.boolSetting("siren.planner.volcano.stats.use_query", false,
            Setting.Property.NodeScope, Setting.Property.Dynamic, Setting.Property.Deprecated);

    /**
     * The sampler aggregation collects at most this many top-scoring documents per shard.
     */
    private static final int SAMPLE_SHARD_SIZE = 100;

    /**
     * Turns the caller's query and runtime mappings into a filter clause.
     */
    private final QueryFilter queryFilter = new ElasticsearchQueryFilter();

    private final boolean useQuery;
    private final Client client;
    private final String[] indices;
    private final Set<String> runtimeFieldNames;

    public TableStatistics(PlannerContext context, String[] indices, Set<String> runtimeFieldNames) {
        this.client = context.getClient();
        this.useQuery = context.getClusterService().getClusterSettings().get(USE_QUERY_SETTING);
        this.indices = indices;
        this.runtimeFieldNames = runtimeFieldNames;
    }

    /**
     * Throws NullPointerException for a null field and PlannerException wrapping any failure of
     * the search itself.
     */
    public SearchHits sample(SearchRequest searchRequest, int sampleSize, String fieldName, Context context) {
        if (fieldName == null) {
            throw new NullPointerException("Sample metric must be computed with a field");
        }

        long start = System.currentTimeMillis();

        StatisticsReport statisticsReport = context.unwrap(StatisticsReport.class);
        SearchResponseCache statsCache = context.unwrap(SearchResponseCache.class);

        // The seed depends only on indices and field, so repeated samples of the same field on the
        // same indices are scored with the same seed.
        int seed = Objects.hash(Arrays.hashCode(indices), fieldName);
        boolean isRuntimeField = runtimeFieldNames.contains(fieldName);

        final BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        if (useQuery) {
            queryBuilder.filter(queryFilter.build(searchRequest.source().query(), searchRequest.source().runtimeMappings()));
        }

        // Runtime fields get a match_all filter instead of exists, so documents are not restricted
        // to those holding the field.
        if (isRuntimeField) {
            queryBuilder.filter(QueryBuilders.matchAllQuery());
        } else {
            queryBuilder.filter(QueryBuilders.existsQuery(fieldName));
        }

        // Same indices, field and query give the same preference string, so Elasticsearch sends
        // repeated requests to the same shard copies.
        String preference = Integer.toString(
                Objects.hash(Arrays.hashCode(indices), fieldName, queryBuilder)
        );

        // Request cache off and no _source fetched; only the one field comes back. The bool query
        // serves both as the function score's query and as its filter, so every matched document
        // gets the seeded score.
        SearchRequestBuilder requestBuilder = newSearchRequest(searchRequest, preference, false)
                .setSize(sampleSize)
                .setFetchSource(false)
                .addFetchField(fieldName)
                .setQuery(
                        QueryBuilders.functionScoreQuery(queryBuilder,
                                new FunctionScoreQueryBuilder.FilterFunctionBuilder[]{
                                        new FunctionScoreQueryBuilder.FilterFunctionBuilder(
                                                queryBuilder,
                                                new FunctionScoreSeeder(seed))
                                }
                        )
                );


        try {
            SearchResponse response = statsCache.search(client, requestBuilder.request());
            return response.getHits();
        } catch (Throwable t) {
            throw new PlannerException(
                    "Unable to get a sample of indices {} with query {}",
                    t, new Object[]{searchRequest.indices(), searchRequest.source().query()});
        } finally {
            // Runs in finally, so time is recorded even when the search throws.
            statisticsReport.recordSample(System.currentTimeMillis() - start);
        }
    }

    /**
     * Unlike sample and averageValues, the caller's query is applied whatever useQuery says.
     */
    public long countHits(SearchRequest searchRequest, String fieldName, Set<Object> sampleValues, Context context) {
        if (fieldName == null) {
            throw new NullPointerException("Total hits must be computed with a field");
        }

        long start = System.currentTimeMillis();

        StatisticsReport statisticsReport = context.unwrap(StatisticsReport.class);
        SearchResponseCache statsCache = context.unwrap(SearchResponseCache.class);

        boolean isRuntimeField = runtimeFieldNames.contains(fieldName);
        final BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .filter(this.queryFilter.build(searchRequest.source().query(), searchRequest.source().runtimeMappings()));

        // Runtime fields count every document that passes the query; otherwise a non-empty sample
        // set restricts to those terms, e.g. values {"a","b"} count documents whose field holds
        // either, and an empty set falls back to exists. sampleValues must not be null for a
        // non-runtime field.
        if (isRuntimeField)  {
            queryBuilder.filter(QueryBuilders.matchAllQuery());
        } else if (sampleValues.size() > 0) {
            queryBuilder.filter(QueryBuilders.termsQuery(fieldName, sampleValues));
        } else {
            queryBuilder.filter(QueryBuilders.existsQuery(fieldName));
        }

        String preference = Integer.toString(
                Objects.hash(Arrays.hashCode(indices), fieldName, queryBuilder)
        );

        // Total hits are tracked exactly so the count is not capped, and size 0 returns no
        // documents.
        final SearchRequestBuilder requestBuilder = newSearchRequest(searchRequest, preference, true)
                .setTrackTotalHits(true)
                .setSize(0)
                .setQuery(queryBuilder);

        try {
            SearchResponse response = statsCache.search(client, requestBuilder.request());
            return response.getHits().getTotalHits().value;
        } catch (Throwable t) {
            throw new PlannerException(
                    "Unable to get the number of hits with query {} on indices {}",
                    t, new Object[]{queryBuilder, searchRequest.indices()});
        } finally {
            statisticsReport.recordCount(System.currentTimeMillis() - start);
        }
    }

    public double averageValues(SearchRequest searchRequest, String fieldName, Context context) {
        if (fieldName == null) {
            throw new NullPointerException("AverageValues metric must be computed with a field");
        }

        // _id is taken as exactly one value per document, without any search.
        if (fieldName.equals("_id")) {
            return 1.0;
        }

        StatisticsReport statisticsReport = context.unwrap(StatisticsReport.class);
        SearchResponseCache statsCache = context.unwrap(SearchResponseCache.class);

        boolean isRuntimeField = runtimeFieldNames.contains(fieldName);

        long start = System.currentTimeMillis();
        int seed = Objects.hash(Arrays.hashCode(indices), fieldName);
        final BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        if (useQuery) {
            queryBuilder.filter(queryFilter.build(searchRequest.source().query(), searchRequest.source().runtimeMappings()));
        }
        if (isRuntimeField)  {
            queryBuilder.filter(QueryBuilders.matchAllQuery());
        } else {
            queryBuilder.filter(QueryBuilders.existsQuery(fieldName));
        }

        String preference = Integer.toString(
                Objects.hash(Arrays.hashCode(indices), fieldName, queryBuilder)
        );

        // The sampler keeps up to SAMPLE_SHARD_SIZE documents per shard, and value_count counts
        // the field's values within them; the names must match the lookups after the search.
        AggregationBuilder agg = AggregationBuilders.sampler("average_values_sample")
                .shardSize(SAMPLE_SHARD_SIZE)
                .subAggregation(AggregationBuilders.count("count").field(fieldName));

        SearchRequestBuilder builder = newSearchRequest(searchRequest, preference, true)
                .setSize(0)
                .setQuery(
                        QueryBuilders.functionScoreQuery(queryBuilder,
                                new FunctionScoreQueryBuilder.FilterFunctionBuilder[]{
                                        new FunctionScoreQueryBuilder.FilterFunctionBuilder(
                                                queryBuilder,
                                                new FunctionScoreSeeder(seed))
                                }
                        )
                )
                .addAggregation(agg);
        SearchResponse response;
        try {
            response = statsCache.search(client, builder.request());
        } catch (Throwable t) {
            throw new PlannerException("Unable to compute the average values on field {} for indices {}",
                    t, new Object[]{fieldName, searchRequest.indices()});
        } finally {
            statisticsReport.recordAverage(System.currentTimeMillis() - start);
        }

        Sampler samplerRes = response.getAggregations().get("average_values_sample");
        ValueCount countRes = samplerRes.getAggregations().get("count");
        // Ratio of counted values to sampled documents: 150 values over 100 sampled documents
        // gives 1.5; no sampled documents gives 1.0 rather than dividing by zero.
        return (samplerRes.getDocCount() == 0) ? 1.0 : ((double) countRes.getValue() / (double) samplerRes.getDocCount());
    }

    /**
     * Runtime mappings come from the base request's source, or are empty when it has none; the
     * target indices are always this object's, not the base request's.
     */
    private SearchRequestBuilder newSearchRequest(SearchRequest base, String preference, boolean requestCache) {
        return new SearchRequestBuilder(client, SearchAction.INSTANCE)
                .setRuntimeMappings(Optional.ofNullable(base.source())
                        .map(SearchSourceBuilder::runtimeMappings)
                        .orElse(Collections.emptyMap())
                )
                .setIndicesOptions(base.indicesOptions())
                .setRequestCache(requestCache)
                .setPreference(preference)
                .setIndices(this.indices);
    }

    @Override
    public Double getRowCount() {
        // Calcite callers must not rely on a row count here; this always throws.
        throw new NotImplementedException("not available in siren");
    }

    @Override
    public boolean isKey(ImmutableBitSet columns) {
        // No column set is ever reported as unique.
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
        return RelDistributionTraitDef.INSTANCE.getDefault();
    }
}
