/*
 * Estimates field statistics for the planner by sending Elasticsearch searches to this object's
 * indices: a pseudo-random sample of documents having a field, an exact hit count, and the average
 * number of values per document. Every request is built by buildSearchRequest, run through the
 * StatsCache unwrapped from the Calcite Context, and timed into the StatisticsReport from that
 * same context, so both must be available there. A seed and a preference string derived from the
 * indices, field and filter keep results reproducible for the same search. Runtime fields get a
 * match-all filter instead of an exists filter. Row count is unsupported, and no keys, constraints
 * or collations are reported.
 */
package io.siren.federate.core.planner.schema;

import com.google.common.collect.ImmutableList;

import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.StatisticsReport;
import io.siren.federate.core.planner.cache.StatsCache;
import io.siren.federate.core.planner.search2.QueryReplacer;
import io.siren.federate.core.planner.statistics.SeededRandomFunction;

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

/**
 * Relation statistics based on Elasticsearch requests.
 */
public class SearchStatistics implements Statistic {
    /**
     * Read once in the constructor into a final field, so a dynamic change only affects instances
     * created afterwards.
     */
    @Deprecated
    public static final Setting<Boolean> USE_QUERY_SETTING = Setting.boolSetting("siren.planner.volcano.stats.use_query",
        false,
        Setting.Property.NodeScope, Setting.Property.Dynamic, Setting.Property.Deprecated);


    /**
     * Maximum number of top-scored documents the sampler aggregation keeps from each shard.
     */
    private static final int SAMPLE_SHARD_SIZE = 100;

    /**
     * Rewrites the caller's query against its runtime mappings before it is used as a filter.
     */
    private final QueryReplacer runtimeFilter = new RuntimeQueryRewriter();
    private final boolean useQuery;
    private final Client client;

    private final String[] indices;
    private final Set<String> runtimeFields;

    public SearchStatistics(final PlannerContext context, final String[] indices, final Set<String> runtimeFields) {
        this.client = context.getClient();
        this.useQuery = context.getClusterService().getClusterSettings().get(USE_QUERY_SETTING);
        this.indices = indices;
        this.runtimeFields = runtimeFields;
    }

    /**
     * Retrieves documents scored with a random query in order to get various values from a field.
     *
     * The query builder uses seeded random processing in order to get reproducible results for a same search.
     * Requests go through the statistics cache of the context.
     */
    public SearchHits sample(final SearchRequest searchRequest, final int size, final String field, final Context context) {
        if (field == null) {
            throw new NullPointerException("Sample metric must be computed with a field");
        }
        final long start = System.currentTimeMillis();
        final StatisticsReport statisticsReport = context.unwrap(StatisticsReport.class);
        SearchHits results = null;

        final StatsCache statsCache = context.unwrap(StatsCache.class);

        // The seed depends only on the indices and the field, so the random order is the same
        // whichever query is applied.
        final int seed = Objects.hash(Arrays.hashCode(indices), field);
        final boolean isRuntimeField = runtimeFields.contains(field);
        final BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // The caller's query narrows the sample only when the setting is enabled; otherwise every
        // document with the field is a candidate.
        if (useQuery) {
            queryBuilder.filter(runtimeFilter.rewrite(searchRequest.source().query(),
                searchRequest.source().runtimeMappings()));
        }
        if (isRuntimeField) {
            queryBuilder.filter(QueryBuilders.matchAllQuery());
        } else {
            queryBuilder.filter(QueryBuilders.existsQuery(field));
        }

        // The hash is used as the preference string, so identical filters on the same indices and
        // field route to the same shard copies.
        final String requestCacheKey = Integer.toString(Objects.hash(Arrays.hashCode(indices), field, queryBuilder));
        // The request cache is off for samples; the source is not fetched, only the field, and
        // random scores from the seed make the top size hits a repeatable pseudo-random pick.
        SearchRequestBuilder sampleRequest = buildSearchRequest(searchRequest, requestCacheKey, false).setSize(size).setFetchSource(
            false).addFetchField(field).setQuery(QueryBuilders.functionScoreQuery(queryBuilder,
                new FunctionScoreQueryBuilder.FilterFunctionBuilder[]{new FunctionScoreQueryBuilder.FilterFunctionBuilder(queryBuilder,
                    new SeededRandomFunction(seed))}));

        try {
            // Any failure is wrapped in PlannerException, and the elapsed time is still recorded
            // by the finally block.
            final SearchResponse response = statsCache.execute(client, sampleRequest.request());

            results = response.getHits();
        } catch (Throwable t) {
            throw new PlannerException("Unable to get a sample of indices {} with query {}", t, searchRequest.indices(),
                searchRequest.source().query());
        } finally {
            statisticsReport.addSampleTime(System.currentTimeMillis() - start);
        }

        return results;
    }

    /**
     * Counts the approximate number of hits on a given field
     *
     * @param samples Eventual samples to filter with
     */
    public long countHits(final SearchRequest searchRequest, final String field, final Set<Object> samples, final Context context) {
        // Unlike sample and averageValue, the rewritten caller query is always applied here,
        // whatever the setting.
        if (field == null) {
            throw new NullPointerException("Total hits must be computed with a field");
        }
        final long start = System.currentTimeMillis();
        final StatisticsReport statisticsReport = context.unwrap(StatisticsReport.class);
        long count = 0;

        final StatsCache statsCache = context.unwrap(StatsCache.class);

        final boolean isRuntimeField = runtimeFields.contains(field);
        final BoolQueryBuilder queryBuilder =
            QueryBuilders.boolQuery()
                .filter(runtimeFilter.rewrite(searchRequest.source().query(), searchRequest.source().runtimeMappings()));
        // With non-empty samples, only documents whose field matches one of them are counted; an
        // empty set falls back to an exists filter, and a null set throws on size() unless the
        // field is a runtime field.
        if (isRuntimeField) {
            queryBuilder.filter(QueryBuilders.matchAllQuery());
        } else if (samples.size() > 0) {
            queryBuilder.filter(QueryBuilders.termsQuery(field, samples));
        } else {
            queryBuilder.filter(QueryBuilders.existsQuery(field));
        }

        final String requestCacheKey = Integer.toString(Objects.hash(Arrays.hashCode(indices), field, queryBuilder));

        // Size 0 returns no hits, and tracking total hits makes the count exact rather than capped
        // by the default tracking limit.
        SearchRequestBuilder countRequest =
            buildSearchRequest(searchRequest, requestCacheKey, true)
                .setTrackTotalHits(true)
                .setSize(0)
                .setQuery(queryBuilder);

        try {
            final SearchResponse response = statsCache.execute(client, countRequest.request());

            count = response.getHits().getTotalHits().value;
        } catch (Throwable t) {
            throw new PlannerException("Unable to get the number of hits with query {} on indices {}", t, queryBuilder,
                searchRequest.indices());
        } finally {
            statisticsReport.addCountTime(System.currentTimeMillis() - start);
        }

        return count;
    }


    /*
     * Counts the average number of values for the specified field
     */
    public double averageValue(final SearchRequest searchRequest, final String field, final Context context) {
        if (field == null) {
            throw new NullPointerException("AverageValues metric must be computed with a field");
        }

        // An "_id" has one value per document, so no request is needed.
        if (field.equals("_id")) {
            return 1d;
        }

        final StatisticsReport statisticsReport = context.unwrap(StatisticsReport.class);
        final StatsCache statsCache = context.unwrap(StatsCache.class);
        final boolean isRuntimeField = runtimeFields.contains(field);
        final long start = System.currentTimeMillis();
        int seed = Objects.hash(Arrays.hashCode(indices), field);

        final BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        if (useQuery) {
            queryBuilder.filter(runtimeFilter.rewrite(searchRequest.source().query(),
                searchRequest.source().runtimeMappings()));
        }
        if (isRuntimeField) {
            queryBuilder.filter(QueryBuilders.matchAllQuery());
        } else {
            queryBuilder.filter(QueryBuilders.existsQuery(field));
        }

        final String requestCacheKey = Integer.toString(Objects.hash(Arrays.hashCode(indices), field, queryBuilder));

        // The sampler keeps the top 100 random-scored documents per shard and the value_count
        // counts the field's values in them; with 3 shards holding 300 sampled documents and 450
        // values, the result is 450 / 300 = 1.5.
        AggregationBuilder agg =
            AggregationBuilders.sampler("average_values_sample")
                .shardSize(SAMPLE_SHARD_SIZE)
                .subAggregation(AggregationBuilders.count("count").field(field));
        SearchRequestBuilder builder =
            buildSearchRequest(searchRequest, requestCacheKey, true)
                .setSize(0)
                .setQuery(QueryBuilders.functionScoreQuery(queryBuilder,
                    new FunctionScoreQueryBuilder.FilterFunctionBuilder[]{new FunctionScoreQueryBuilder.FilterFunctionBuilder(queryBuilder,
                        new SeededRandomFunction(seed))})).addAggregation(agg);
        SearchResponse response = null;
        try {
            response = statsCache.execute(client, builder.request());
        } catch (Throwable t) {
            throw new PlannerException("Unable to compute the average values on field {} for indices {}", t, field,
                searchRequest.indices());
        } finally {
            statisticsReport.addAverageValuesTime(System.currentTimeMillis() - start);
        }
        // The response is non-null here because a failed request already threw.
        Sampler samplerRes = response.getAggregations().get("average_values_sample");
        ValueCount countRes = samplerRes.getAggregations().get("count");

        // An empty sample returns 1 instead of dividing by zero.
        if (samplerRes.getDocCount() == 0) {
            return 1d;
        }
        return (double) countRes.getValue() / samplerRes.getDocCount();
    }

    /**
     * Copies the base request's runtime mappings (empty when it has no source) and indices
     * options, but always targets this object's indices; the cache key becomes the preference.
     */
    private SearchRequestBuilder buildSearchRequest(SearchRequest base, String cacheKey, boolean requestCache) {
        return new SearchRequestBuilder(client, SearchAction.INSTANCE)
            .setRuntimeMappings(
                Optional.ofNullable(base.source()).map(SearchSourceBuilder::runtimeMappings).orElse(Collections.emptyMap())
            )
            .setIndicesOptions(base.indicesOptions())
            .setRequestCache(requestCache)
            .setPreference(cacheKey)
            .setIndices(indices);
    }

    @Override
    public Double getRowCount() {
        // Any caller asking for the row count gets NotImplementedException.
        throw new NotImplementedException("not available in siren");
    }

    @Override
    public boolean isKey(ImmutableBitSet ibs) {
        // No set of columns is ever reported as unique.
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
