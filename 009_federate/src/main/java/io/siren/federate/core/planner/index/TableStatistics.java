/*
 * Answers the planner's statistics questions about a set of indices and types. Each question
 * becomes a search request run through the StatsCache taken from the planner context and timed
 * with TimingStats. getSample returns randomly ordered hits that carry a field, countHits returns
 * a total hit count, and getAverageValue estimates values per document from a sampler aggregation.
 * Join queries are rewritten to match-all, and a cluster setting decides whether sampling also
 * applies the planned query.
 */
package io.siren.federate.core.planner.index;

import com.google.common.collect.ImmutableList;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.ClusterStats;
import io.siren.federate.core.planner.EsServices;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.TimingStats;
import io.siren.federate.core.planner.cache.StatsCache;
import io.siren.federate.core.planner.rel.QueryRewriter;
import io.siren.federate.core.planner.statistics.RandomScoreFunction;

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
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.sampler.Sampler;
import org.elasticsearch.search.aggregations.metrics.ValueCount;

public class TableStatistics implements Statistic {

    // whether statistics requests also apply the query being planned
    public static final Setting<Boolean> USE_QUERY_SETTING = Setting.boolSetting("siren.planner.volcano.stats.use_query", false,
            Setting.Property.NodeScope, Setting.Property.Dynamic);

    /**
     * Rewrites each join to match-all before a query is sent; all other rewriting is inherited
     * from QueryRewriter.
     */
    private final MatchAllRewriter queryRewriter = new MatchAllRewriter();
    /**
     * Read once at construction, so a later change to the dynamic setting reaches only tables
     * built afterwards.
     */
    private final boolean useQuery;
    private final Client client;
    private final String[] indices;
    private final String[] types;
    /**
     * Per-shard document cap for the sampler aggregation in getAverageValue.
     */
    private static final int SAMPLE_SHARD_SIZE = 100;

    public TableStatistics(EsServices context, String[] indices, String[] types) {
        this.client = context.getClient();
        this.useQuery = context.getClusterService()
            .getClusterSettings()
            .get(USE_QUERY_SETTING);
        this.indices = indices;
        this.types = types;
    }


    /**
     * A field is required. Only documents where it exists are sampled, and only that field's
     * source is fetched. If useQuery is set, the rewritten query is added as a second filter. Any
     * failed shard becomes a PlannerException carrying the first failure's cause.
     */
    public SearchHits getSample(QueryBuilder queryBuilder, int sampleSize, String fieldName, Context context) {
        if (fieldName == null) {
            throw new NullPointerException("Sample metric must be computed with a field");
        }

        long start = System.nanoTime();

        TimingStats volcanoReport = context.unwrap(TimingStats.class);
        StatsCache statsCache = context.unwrap(StatsCache.class);
        ClusterStats clusterStatistics = context.unwrap(ClusterStats.class);

        // Hashes indices, types and field, so the same table and field always get the same random
        // ordering.
        final int seed = Objects.hash(Arrays.hashCode(indices), Arrays.hashCode(types), fieldName);
        QueryBuilder qb;
        if (useQuery)
            qb = QueryBuilders.boolQuery()
                .filter(QueryBuilders.existsQuery(fieldName))
                .filter(queryRewriter.rewriteQuery(queryBuilder));
        else
            qb = QueryBuilders.boolQuery()
                .filter(QueryBuilders.existsQuery(fieldName));
        // The preference also hashes the query, so repeated identical requests are routed to the
        // same shard copies.
        String preference = Integer.toString(Objects.hash(Arrays.hashCode(indices),
                Arrays.hashCode(types), fieldName, qb));
        // Scoring the filter with a seeded random function makes the top sampleSize hits a
        // pseudo-random sample of documents having the field.
        SearchRequestBuilder requestBuilder = createSearchRequest(clusterStatistics, preference)
            .setSize(sampleSize)
            .setFetchSource(fieldName, null)
            .setQuery(QueryBuilders.functionScoreQuery(qb,
                        new FunctionScoreQueryBuilder.FilterFunctionBuilder[]{
                            new FunctionScoreQueryBuilder.FilterFunctionBuilder(qb, new RandomScoreFunction(seed))}));

        SearchResponse searchResponse = statsCache.execute(client, requestBuilder.request());
        volcanoReport.recordSample(System.nanoTime() - start);

        if (searchResponse.getFailedShards() > 0) {
            throw new PlannerException("Unable to get a sample of indices {} with query {}",
                    searchResponse.getShardFailures()[0].getCause(), new Object[]{Arrays.toString(indices), queryBuilder});
        }
        return searchResponse.getHits();
    }

    /**
     * Counts documents that match the rewritten query. Size 0 means no hits are fetched. Unlike
     * sampling, the query is applied whatever the setting.
     */
    public long countHits(QueryBuilder queryBuilder, Context context) {
        long start = System.nanoTime();

        TimingStats volcanoReport = context.unwrap(TimingStats.class);
        StatsCache statsCache = context.unwrap(StatsCache.class);
        ClusterStats clusterStatistics = context.unwrap(ClusterStats.class);

        QueryBuilder qb = queryRewriter.rewriteQuery(queryBuilder);
        String preference = Integer.toString(Objects.hash(Arrays.hashCode(indices),
                Arrays.hashCode(types), qb));
        SearchRequestBuilder requestBuilder = createSearchRequest(clusterStatistics, preference)
            .setSize(0)
            .setQuery(qb);
        SearchResponse searchResponse = statsCache.execute(client, requestBuilder.request());
        volcanoReport.recordTotalHits(System.nanoTime() - start);

        if (searchResponse.getFailedShards() > 0) {
            throw new PlannerException("Unable to get the number of hits with query {} on indices {}",
                    searchResponse.getShardFailures()[0].getCause(), new Object[]{queryBuilder, Arrays.toString(indices)});
        }
        return searchResponse.getHits().getTotalHits();
    }

    /**
     * Estimates values per document for a field. The sampler keeps up to 100 top-scoring documents
     * per shard among those having the field, and the value count is divided by the sampled
     * document count. For example, 150 values over 100 sampled documents gives 1.5.
     */
    public Double getAverageValue(QueryBuilder queryBuilder, String fieldName, Context context) {
        if (fieldName == null) {
            throw new NullPointerException("AverageValues metric must be computed with a field");
        }

        TimingStats volcanoReport = context.unwrap(TimingStats.class);
        StatsCache statsCache = context.unwrap(StatsCache.class);
        ClusterStats clusterStatistics = context.unwrap(ClusterStats.class);

        long start = System.nanoTime();
        final int seed = Objects.hash(Arrays.hashCode(indices), Arrays.hashCode(types), fieldName);
        QueryBuilder qb;
        if (useQuery)
            qb = QueryBuilders.boolQuery()
                .filter(queryRewriter.rewriteQuery(queryBuilder))
                .filter(QueryBuilders.existsQuery(fieldName));
        else
            qb = QueryBuilders.boolQuery()
                .filter(QueryBuilders.existsQuery(fieldName));
        String preference = Integer.toString(Objects.hash(Arrays.hashCode(indices),
                Arrays.hashCode(types), fieldName, qb));
        AggregationBuilder agg = AggregationBuilders.sampler("average_values_sample")
            .shardSize(SAMPLE_SHARD_SIZE)
            .subAggregation(AggregationBuilders.count("count").field(fieldName));
        SearchRequestBuilder builder = createSearchRequest(clusterStatistics, preference)
            .setSize(0)
            .setQuery(QueryBuilders.functionScoreQuery(qb,
                        new FunctionScoreQueryBuilder.FilterFunctionBuilder[]{
                            new FunctionScoreQueryBuilder.FilterFunctionBuilder(qb, new RandomScoreFunction(seed))}))
            .addAggregation(agg);

        SearchResponse response = statsCache.execute(client, builder.request());
        volcanoReport.recordAverage(System.nanoTime() - start);

        if (response.getFailedShards() > 0) {
            throw new PlannerException("Unable to compute the average values on field {} for indices {}",
                    response.getShardFailures()[0].getCause(), new Object[]{fieldName, Arrays.toString(indices)});
        }

        // These names must match those given to the sampler and count aggregations above.
        Sampler samplerRes = response.getAggregations().get("average_values_sample");
        ValueCount countRes = samplerRes.getAggregations().get("count");
        // The cast keeps the fraction; integer division would turn 150/100 into 1.
        return (double) countRes.getValue() / samplerRes.getDocCount();
    }

    /**
     * Turns off the shard request cache and pins routing with the given preference for every
     * statistics request.
     */
    private SearchRequestBuilder createSearchRequest(ClusterStats clusterStatistics, String preference) {
        return new SearchRequestBuilder(client, SearchAction.INSTANCE)
            .setRequestCache(false)
            .setPreference(preference)
            .setIndices(indices)
            .setTypes(types);
    }

    /**
     * Throws NotImplementedException, so any caller of getRowCount on this statistic fails.
     */
    @Override
    public Double getRowCount() {
        throw new NotImplementedException("not available in siren");
    }

    /**
     * No column set is reported as a key. The methods below report no constraints or collations
     * and Calcite's default distribution.
     */
    @Override
    public boolean isKey(ImmutableBitSet columns) {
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

    /**
     * Its rewriteJoin sets the inherited pendingMatchAll flag and returns match-all in place of
     * the join.
     */
    private class MatchAllRewriter extends QueryRewriter {
        public MatchAllRewriter() {
            super(null, null);
        }

        @Override
        public QueryBuilder rewriteJoin(JoinQueryBuilder joinQueryBuilder) {
            pendingMatchAll = true;
            return new MatchAllQueryBuilder();
        }
    }
}
