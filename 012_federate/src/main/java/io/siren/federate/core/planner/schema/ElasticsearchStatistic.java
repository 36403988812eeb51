/*
 * Gathers planner statistics for a fixed set of concrete indices and type patterns by sending
 * small searches to Elasticsearch: a random sample of hits holding one field, an exact hit count
 * for a query, and the average number of values per document for a field. Each of the three
 * methods builds its request through buildRequest and sends it through the SearchResponseCache
 * unwrapped from the Calcite Context. Each records the elapsed milliseconds in the context's
 * TookStats and throws PlannerException if any shard failed. Join queries inside filters are
 * turned into match_all by JoinQueryRewriter. The remaining Statistic methods report no keys, no
 * constraints, no collations and Calcite's default distribution.
 */
package io.siren.federate.core.planner.schema;

import com.google.common.collect.ImmutableList;

import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.TookStats;
import io.siren.federate.core.planner.cache.SearchResponseCache;
import io.siren.federate.core.planner.statistics.RandomScoreFunctionBuilder;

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

public class ElasticsearchStatistic implements Statistic {

    /**
     * Setting that defines if sample and average statistics requests are
     * filtered with the actual query, or only with an exists filter on the field.
     */
    public static final Setting<Boolean> USE_QUERY = Setting.boolSetting("siren.planner.volcano.stats.use_query",
            false, Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * Per-shard number of documents the sampler aggregation in averageValues keeps, so a request
     * over 5 shards averages over at most 500 documents.
     */
    private static final int SHARD_SIZE = 100;

    /**
     * Shared by all three statistic methods to turn join queries into match_all before a request
     * is sent.
     */
    private final JoinQueryRewriter joinRewriter = new JoinQueryRewriter();

    /**
     * Read once at construction, so later changes to the dynamic USE_QUERY setting only affect
     * instances built afterwards.
     */
    private final boolean useQuery;
    private final Client client;
    /**
     * Concrete index names that every statistics request targets; the indices of the incoming
     * SearchRequest only appear in error messages.
     */
    private final String[] indices;
    /**
     * Only feeds the seed and preference hashes; types are never set on the requests.
     */
    private final String[] types;

    public ElasticsearchStatistic(final PlannerContext context,
            final String[] concreteIndices,
            final String[] typePatterns) {
        this.client = context.getClient();
        this.useQuery = context.getClusterService().getClusterSettings().get(USE_QUERY);
        this.indices = concreteIndices;
        this.types = typePatterns;
    }

    /**
     * Retrieves a {@code sampleSize} documents from indices {@code indices} with
     * misc. information for statistics reason ( {@code seed}, {@code pref} )
     */
    public SearchHits sampleHits(final SearchRequest searchRequest, final int sampleSize, final String fieldName, final Context context) {
        // A null field is rejected up front because the exists filter, the fetched source field
        // and the seed all depend on it.
        if (fieldName == null) {
            throw new NullPointerException("Sample metric must be computed with a field");
        }

        // Timing starts before the query is built and covers the cached search; it is recorded
        // even when the response then fails the shard check.
        final long start = System.currentTimeMillis();
        final TookStats volcanoReport = context.unwrap(TookStats.class);
        final SearchResponseCache statsCache = context.unwrap(SearchResponseCache.class);
        // The seed depends only on indices, types and field, not on the query, so a field's random
        // ordering stays the same across calls and matches the one averageValues computes.
        final int seed = Objects.hash(Arrays.hashCode(indices), Arrays.hashCode(types), fieldName);
        final QueryBuilder qb;
        // With USE_QUERY, only documents that have the field and match the caller's query, with
        // joins turned into match_all, can be sampled; otherwise any document with the field can.
        if (useQuery) {
            qb = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.existsQuery(fieldName))
                    .filter(joinRewriter.rewrite(searchRequest.source().query()));
        } else {
            qb = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.existsQuery(fieldName));
        }
        // The preference also hashes the final filter, so identical sample requests go to the same
        // shard copies, while a different field or query gets its own preference string.
        final String pref = Integer.toString(Objects.hash(Arrays.hashCode(indices),
                Arrays.hashCode(types),
                fieldName, qb));
        // The function score query keeps qb as the filter and scores each match with
        // RandomScoreFunctionBuilder seeded as above, so the top sampleSize hits serve as the
        // sample.
        final SearchRequestBuilder requestBuilder = buildRequest(searchRequest, pref)
                .setSize(sampleSize)
                .setFetchSource(fieldName, null) // just needs that one field
                .setQuery(
                        QueryBuilders.functionScoreQuery(qb, new FunctionScoreQueryBuilder.FilterFunctionBuilder[]{
                                new FunctionScoreQueryBuilder.FilterFunctionBuilder(qb, new RandomScoreFunctionBuilder(seed))}));
        final SearchResponse searchResponse = statsCache.search(client, requestBuilder.request());
        volcanoReport.recordSample(System.currentTimeMillis() - start);

        // Partial results are never returned: one failed shard is enough to throw, with the cause
        // of the first failure and the request's indices and query as message arguments.
        if (searchResponse.getFailedShards() > 0) {
            throw new PlannerException("Unable to get a sample of indices {} with query {}",
                    searchResponse.getShardFailures()[0].getCause(),
                    new Object[]{searchRequest.indices(), searchRequest.source().query()});
        }

        return searchResponse.getHits();
    }

    /**
     * Counts documents matching queryBuilder after join queries become match_all, so the figure
     * ignores join constraints; no hits are fetched, and tracking total hits makes the total exact
     * rather than capped at the default tracking limit.
     */
    public long count(final SearchRequest searchRequest, final QueryBuilder queryBuilder, final Context context) {
        final long start = System.currentTimeMillis();
        final TookStats volcanoReport = context.unwrap(TookStats.class);
        final SearchResponseCache statsCache = context.unwrap(SearchResponseCache.class);
        final QueryBuilder qb = joinRewriter.rewrite(queryBuilder);
        // Hashes indices, types and the rewritten query, so the same count request is routed to
        // the same shard copies each time.
        final String pref = Integer.toString(Objects.hash(Arrays.hashCode(indices),
                Arrays.hashCode(types), qb));
        final SearchRequestBuilder requestBuilder = buildRequest(searchRequest, pref)
                .setSize(0)
                .setTrackTotalHits(true)
                .setQuery(qb);
        final SearchResponse searchResponse = statsCache.search(client, requestBuilder.request());
        volcanoReport.recordTotalHits(System.currentTimeMillis() - start);

        // Same all-or-nothing rule as sampleHits; the message reports the query as passed in,
        // before rewriting.
        if (searchResponse.getFailedShards() > 0) {
            throw new PlannerException("Unable to get the number of hits with query {} on indices {}",
                    searchResponse.getShardFailures()[0].getCause(),
                    new Object[]{queryBuilder, searchRequest.indices()});
        }

        // The value is exact here because total hit tracking is forced on above.
        return searchResponse.getHits().getTotalHits().value;
    }

    /**
     * Estimates how many values a field holds per document over a random sample rather than the
     * whole index; for example, if the sampler keeps 200 documents and the count sub-aggregation
     * sees 300 values of fieldName among them, the result is 300 / 200 = 1.5.
     */
    public Double averageValues(final SearchRequest searchRequest, final String fieldName, final Context context) {
        if (fieldName == null) {
            throw new NullPointerException("AverageValues metric must be computed with a field");
        }

        final TookStats volcanoReport = context.unwrap(TookStats.class);
        final SearchResponseCache statsCache = context.unwrap(SearchResponseCache.class);
        final long start = System.currentTimeMillis();
        final int seed = Objects.hash(Arrays.hashCode(indices), Arrays.hashCode(types), fieldName);
        final QueryBuilder qb;
        // As in sampleHits, USE_QUERY decides whether the caller's rewritten query narrows the
        // documents that can be sampled.
        if (useQuery) {
            qb = QueryBuilders.boolQuery()
                    .filter(joinRewriter.rewrite(searchRequest.source().query()))
                    .filter(QueryBuilders.existsQuery(fieldName));
        } else {
            qb = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.existsQuery(fieldName));
        }
        final String pref = Integer.toString(Objects.hash(Arrays.hashCode(indices),
                Arrays.hashCode(types),
                fieldName, qb));
        // The sampler keeps the SHARD_SIZE best-scoring documents on each shard, and because
        // scores come from the seeded random function these form a random subset; the value count
        // runs only over that subset.
        final AggregationBuilder agg = AggregationBuilders.sampler("average_values_sample").shardSize(SHARD_SIZE)
                .subAggregation(AggregationBuilders.count("count").field(fieldName));
        // Size 0 because only the aggregation results are read, never hits.
        final SearchRequestBuilder builder = buildRequest(searchRequest, pref)
                .setSize(0)
                .setQuery(QueryBuilders.functionScoreQuery(qb, new FunctionScoreQueryBuilder.FilterFunctionBuilder[]{
                        new FunctionScoreQueryBuilder.FilterFunctionBuilder(qb, new RandomScoreFunctionBuilder(seed))}))
                .addAggregation(agg);
        final SearchResponse response = statsCache.search(client, builder.request());
        volcanoReport.recordAverage(System.currentTimeMillis() - start);

        if (response.getFailedShards() > 0) {
            throw new PlannerException("Unable to compute the average values on field {} for indices {}",
                    response.getShardFailures()[0].getCause(),
                    new Object[]{fieldName, searchRequest.indices()});
        }

        // These names must match the ones given to the sampler and its count sub-aggregation when
        // agg was built.
        final Sampler samplerRes = response.getAggregations().get("average_values_sample");
        final ValueCount countRes = samplerRes.getAggregations().get("count");

        // The cast to double avoids integer division; if the sampler kept no documents, the
        // division yields NaN instead of throwing.
        return (double) countRes.getValue() / samplerRes.getDocCount();
    }

    /**
     * Every statistics request targets this instance's indices, with the caller's indices options
     * and the given preference; each caller adds its own query, size and extras.
     */
    private SearchRequestBuilder buildRequest(final SearchRequest base, final String pref) {
        return new SearchRequestBuilder(client)
                .setIndicesOptions(base.indicesOptions())
                .setRequestCache(false) // we use our own cache instead
                .setPreference(pref)
                .setIndices(indices);
    }

    @Override
    public Double getRowCount() {
        throw new NotImplementedException("not available in siren");
    }

    @Override
    public boolean isKey(final ImmutableBitSet columns) {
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
