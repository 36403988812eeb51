/*
 * Gathers planner statistics for a fixed set of Elasticsearch indices by sending search requests:
 * a seeded sample of hits for one field, an exact hit count under a rewritten query, and the
 * average number of values per document. Each statistic method takes its planner task id,
 * statistics report and search cache from the Calcite Context, builds its request through
 * newSearchRequest, sends it through the cache, and records the elapsed time even when the search
 * fails. Every response is released with decRef once it has been read. The Calcite Statistic
 * methods return fixed defaults, and getRowCount throws.
 */
package io.siren.federate.core.planner.types;

import static java.lang.System.currentTimeMillis;
import static java.util.Optional.ofNullable;
import static org.elasticsearch.index.query.QueryBuilders.existsQuery;
import static org.elasticsearch.index.query.QueryBuilders.matchAllQuery;
import static org.elasticsearch.index.query.QueryBuilders.termsQuery;

import com.google.common.collect.ImmutableList;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.StatisticsContext;
import io.siren.federate.core.planner.aqp.cache.StatsCache.SearchStatsCache;
import io.siren.federate.core.planner.rewrite.QueryRewriter;
import io.siren.federate.core.planner.statistics.SampleScoreFunction;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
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
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder.FilterFunctionBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.sampler.Sampler;
import org.elasticsearch.search.aggregations.metrics.ValueCount;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.tasks.TaskId;

public class EsStatistic implements Statistic {

    /**
     * Shard size of the sampler aggregation in averageValues: each shard gives at most 100
     * top-scoring documents to the average.
     */
    private static final int SAMPLE_LIMIT = 100;

    /**
     * Used only by countTotalHits, and kept on the instance so every call on this statistic reuses
     * the same rewriter.
     */
    private final QueryRewriter queryRewriter = new MatchAllQueryRewriter();

    private final Client client;

    private final String[] indices;

    /**
     * Names of fields defined as runtime mappings; for these the field-presence filter is replaced
     * by match_all.
     */
    private final Set<String> runtimeFieldNames;

    /**
     * Only the client is read from the services; the indices array is kept as given and hashed
     * into every seed and preference string.
     */
    public EsStatistic(final PlannerServices context, final String[] indices, final Set<String> runtimeFieldNames) {
        this.client = context.getClient();
        this.indices = indices;
        this.runtimeFieldNames = runtimeFieldNames;
    }

    /**
     * Returns up to sampleSize hits that have fieldName, fetching only that field, and the caller
     * receives a hits object with one extra reference that it must release.
     */
    public SearchHits sample(final SearchRequest searchRequest, final int sampleSize, final String fieldName,
            final Context context) {
        if (fieldName == null) {
            throw new NullPointerException("Sample metric must be computed with a field");
        }

        final TaskId plannerTaskId = context.unwrap(TaskId.class);
        final StatisticsContext statisticsReport = context.unwrap(StatisticsContext.class);
        final SearchStatsCache statsCache = context.unwrap(SearchStatsCache.class);

        // The seed depends only on the indices and the field, so repeated samples of the same
        // field on the same indices pass the same seed to the score function.
        final int seed = Objects
                .hash(Arrays.hashCode(indices), fieldName);
        final boolean isRuntimeField = runtimeFieldNames.contains(fieldName);

        final long start = currentTimeMillis();
        // Filter out the docs that don't have the field
        // This helps removing some docs that do not have the required field
        final BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // Runtime fields get match_all in place of exists, so no document is dropped for lacking
        // the field.
        if (isRuntimeField) {
            queryBuilder.filter(matchAllQuery());
        } else {
            queryBuilder.filter(existsQuery(fieldName));
        }

        // Custom preference strings route equal searches to the same shard copies; hashing
        // indices, field and query makes identical statistic requests hit the same copies, which
        // keeps results steady and cache-friendly.
        final String preference = Integer.toString(
                Objects.hash(Arrays.hashCode(indices), fieldName, queryBuilder));

        // The request cache is off here; the same bool query is both the scored query and the
        // filter of the score function, so only documents that have the field are scored by
        // SampleScoreFunction and the top sampleSize become the sample.
        final var request = newSearchRequest(plannerTaskId, searchRequest, preference, false)
                .setSize(sampleSize)
                .setFetchSource(false)
                .addFetchField(fieldName)
                .setQuery(QueryBuilders.functionScoreQuery(queryBuilder, new FilterFunctionBuilder[] {
                        new FilterFunctionBuilder(queryBuilder, new SampleScoreFunction(seed)) }))
                .request();

        try {
            final var response = statsCache.search(client, request);
            try {
                final var searchHits = response.getHits();
                // The hits reference is taken before the finally block drops the response's
                // reference, so the hits stay usable after the response is released.
                searchHits.tryIncRef();
                return searchHits;
            } finally {
                response.decRef();
            }
        } catch (Throwable t) {
            // Any failure, including one raised while reading the response, is wrapped in a
            // PlannerException naming the request's indices and query.
            throw new PlannerException("Unable to get a sample of indices {} with query {}", t,
                    searchRequest.indices(), searchRequest.source().query());
        } finally {
            // Updating relevant statistics
            statisticsReport.addSampleTime(currentTimeMillis() - start);
        }
    }

    /**
     * Counts documents that match the caller's query, with join queries rewritten to match_all,
     * and that hold one of the sampled values of fieldName, or just have the field when no values
     * were sampled.
     */
    public long countTotalHits(final SearchRequest searchRequest, final String fieldName,
            final Set<Object> sampleValues, final Context context) {
        if (fieldName == null) {
            throw new NullPointerException("Total hits must be computed with a field");
        }

        final TaskId plannerTaskId = context.unwrap(TaskId.class);
        final StatisticsContext statisticsReport = context.unwrap(StatisticsContext.class);
        final SearchStatsCache statsCache = context.unwrap(SearchStatsCache.class);

        final long start = currentTimeMillis();

        // Runtime fields skip both the terms and the exists filter, so the count is that of the
        // rewritten query alone.
        final boolean isRuntimeField = runtimeFieldNames.contains(fieldName);

        // Make sure we do search only on required fields
        // Join queries are rewritten to match_all by the query rewriter
        final BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .filter(this.queryRewriter.rewrite(searchRequest.source().query(),
                        searchRequest.source().runtimeMappings()));
        if (isRuntimeField) {
            queryBuilder.filter(matchAllQuery());
        } else {
            // For example, field country with sample values FR and DE counts only documents
            // matching the rewritten query whose country is FR or DE; an empty set falls back to
            // an exists filter.
            if (sampleValues.size() > 0) {
                queryBuilder.filter(termsQuery(fieldName, sampleValues));
            } else {
                queryBuilder.filter(existsQuery(fieldName));
            }
        }

        final String preference = Integer.toString(
                Objects.hash(Arrays.hashCode(indices), fieldName, queryBuilder));

        // Exact total tracking keeps the count from being capped at the Elasticsearch default of
        // 10000, and size 0 asks for no hits, only the total.
        final var request = newSearchRequest(plannerTaskId, searchRequest, preference, true)
                .setTrackTotalHits(true)
                .setSize(0)
                .setQuery(queryBuilder)
                .request();

        try {
            final var response = statsCache.search(client, request);
            try {
                final var totalHits = response.getHits().getTotalHits();
                return totalHits.value;
            } finally {
                response.decRef();
            }
        } catch (Throwable t) {
            throw new PlannerException("Unable to get the number of hits with query {} on indices {}", t, queryBuilder,
                    searchRequest.indices());
        } finally {
            // Updating relevant statistics
            statisticsReport.addTotalHitsTime(currentTimeMillis() - start);
        }

    }

    /**
     * Estimates how many values fieldName holds per document by dividing a value_count over a
     * sample of documents by the number of sampled documents.
     */
    public double averageValues(final SearchRequest searchRequest, final String fieldName, final Context context) {
        if (fieldName == null) {
            throw new NullPointerException("AverageValues metric must be computed with a field");
        }

        // Every document has exactly one _id, so no search is needed and the answer is 1.
        if (fieldName.equals("_id")) {
            return 1;
        }

        final TaskId plannerTaskId = context.unwrap(TaskId.class);
        final StatisticsContext statisticsReport = context.unwrap(StatisticsContext.class);
        final SearchStatsCache statsCache = context.unwrap(SearchStatsCache.class);

        final int seed = Objects
                .hash(Arrays.hashCode(indices), fieldName);
        final boolean isRuntimeField = runtimeFieldNames.contains(fieldName);

        final long start = currentTimeMillis();
        // Filter out the docs that don't have the field
        // This helps removing some docs that do not have the required field
        final BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        if (isRuntimeField) {
            queryBuilder.filter(matchAllQuery());
        } else {
            queryBuilder.filter(existsQuery(fieldName));
        }

        final String preference = Integer.toString(
                Objects.hash(Arrays.hashCode(indices), fieldName, queryBuilder));

        // The sampler keeps the top SAMPLE_LIMIT documents per shard, ranked by the seeded score
        // function below, and the count sub-aggregation counts the field's values only within
        // them.
        final AggregationBuilder agg = AggregationBuilders
                .sampler("average_values_sample")
                .shardSize(SAMPLE_LIMIT)
                .subAggregation(AggregationBuilders
                        .count("count")
                        .field(fieldName));
        final var request = newSearchRequest(plannerTaskId, searchRequest, preference, true)
                .setSize(0)
                .setQuery(QueryBuilders.functionScoreQuery(queryBuilder, new FilterFunctionBuilder[] {
                        new FilterFunctionBuilder(queryBuilder, new SampleScoreFunction(seed)) }))
                .addAggregation(agg)
                .request();

        // The response is kept outside the search try block, so the recorded time covers only the
        // search and not the reading of the aggregations.
        final SearchResponse response;
        try {
            response = statsCache.search(client, request);
        } catch (Throwable t) {
            throw new PlannerException("Unable to compute the average values on field {} for indices {}", t, fieldName,
                searchRequest.indices());
        } finally {
            // Updating relevant statistics
            statisticsReport.addAverageValuesTime(currentTimeMillis() - start);
        }
        try {
            final Sampler samplerRes = response.getAggregations().get("average_values_sample");
            final ValueCount countRes = samplerRes.getAggregations().get("count");

            // With no sampled documents the ratio is undefined, so 1 is returned instead of
            // dividing by zero.
            if (samplerRes.getDocCount() == 0) {
                return 1;
            }
            // For example, 100 sampled documents holding 250 values in total give 250 / 100 = 2.5.
            return (double) countRes.getValue() / (double) samplerRes.getDocCount();
        } finally {
            response.decRef();
        }
    }

    /**
     * Shared builder for all three statistic requests: copies runtime mappings (empty when the
     * base request has no source) and indices options from the base request, and always targets
     * this statistic's own indices, not those of the base request.
     */
    private SearchRequestBuilder newSearchRequest(final TaskId plannerTaskId, final SearchRequest baseRequest,
        final String preference, final boolean requestCache) {
        var ret =  new SearchRequestBuilder(client)
                .setRuntimeMappings(ofNullable(baseRequest.source())
                    .map(SearchSourceBuilder::runtimeMappings).orElse(Collections.emptyMap()))
                .setIndicesOptions(baseRequest.indicesOptions())
                .setRequestCache(requestCache)
                .setPreference(preference)
                .setIndices(indices);
        // Registers the planner task as parent, so the statistics search runs as a child of the
        // planner task.
        ret.request().setParentTask(plannerTaskId);
        return ret;
    }

    /**
     * Row counts are not served through this method; any caller that reaches it gets
     * NotImplementedException.
     */
    @Override
    public Double getRowCount() {
        throw new NotImplementedException("not available in siren");
    }

    /**
     * No column set is reported as unique, so the optimizer assumes no keys for these indices.
     */
    @Override
    public boolean isKey(final ImmutableBitSet columns) {
        // TODO - add check for ES index partition columns?
        return false;
    }

    @Override
    public List<RelReferentialConstraint> getReferentialConstraints() {
        return ImmutableList.of();
    }

    @Override
    public List<RelCollation> getCollations() {
        // TODO - Generate collations list for ES table or return empty list?
        return ImmutableList.of();
    }

    /**
     * Reports Calcite's default distribution trait rather than describing how documents are spread
     * across shards.
     */
    @Override
    public RelDistribution getDistribution() {
        return RelDistributionTraitDef.INSTANCE.getDefault();
    }

}
