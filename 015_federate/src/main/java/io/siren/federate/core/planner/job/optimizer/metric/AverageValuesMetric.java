package io.siren.federate.core.planner.job.optimizer.metric;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.job.optimizer.CostContext;
import io.siren.federate.core.planner.job.rel.LogicalScan;
import io.siren.federate.core.planner.statistics.SeededRandomFunction;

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

/**
 * Computes the average number of values in a group. This is used to estimate the
 * number of rows returned by a TableFunctionScan.
 * This method sends a search request on up to SHARD_SIZE documents per shard in
 * order to compute the ratio of documents with the group field per total docs found.
 */
public class AverageValuesMetric extends BaseMetric {

    /**
     * Number of docs sampled per shard, so the ratio is computed over at most this many docs per
     * shard.
     */
    private static final int SHARD_SIZE = 100;

    /**
     * Only a TableFunctionScan is accepted. Any other node throws IllegalArgumentException.
     */
    public double estimate(CostContext context, RelNode node, String fieldName) {
        if (node instanceof TableFunctionScan) {
            return estimate(context, (LogicalScan) node, fieldName);
        }

        throw new IllegalArgumentException("Illegal RelNode (" + node.getClass().getSimpleName() +
            ") passed to " + this.getClass().getSimpleName());
    }

    public double estimate(CostContext context, LogicalScan scan, String fieldName) {
        return computeAverageValues(
                scan.getIndexTable().getIndices(),
                scan.getSearchParams().getIndicesOptions(),
                Optional.ofNullable(scan.getSearchParams().getRuntimeMappings()).orElse(Collections.emptyMap()),
                fieldName,
                context
        );
    }

    private double computeAverageValues(final String[] indices, final IndicesOptions indicesOptions,
            final Map<String, Object> runtimeMappings, final String fieldName, final CostContext context) {

        if (fieldName == null) {
            throw new NullPointerException("AverageValues metric must be computed with a field");
        }

        // _id has exactly one value per document, so no search is needed.
        if (fieldName.equals("_id")) {
            return 1;
        }

        long start = System.currentTimeMillis();
//        Create the seed based on the indices & the fieldName
        int seed = Objects.hash(Arrays.hashCode(indices), fieldName);
//        Is the fieldName a runtime field or an index mapping
        boolean isRuntimeField = runtimeMappings.containsKey(fieldName);

        // Runtime fields skip the exists filter, so docs without a value stay in the sample and
        // count toward the denominator.
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        if (isRuntimeField) {
//            No need to check for existence
            qb.filter(QueryBuilders.matchAllQuery());
        } else {
            qb.filter(QueryBuilders.existsQuery(fieldName));
        }

        // The same indices, field and query give the same preference string, so repeated estimates
        // are routed to the same shard copies.
        final String preference = Integer.toString(Objects.hash(Arrays.hashCode(indices), fieldName, qb));

//        Create a sampler to get the SHARD_SIZE first docs in each shard after qb is filtered
        AggregationBuilder agg = AggregationBuilders.sampler("average_values_sample")
                .shardSize(SHARD_SIZE)
//                Then apply a count with the fieldName
                .subAggregation(AggregationBuilders.count("count").field(fieldName));

        // The seeded random score reorders docs so that the sampler's top SHARD_SIZE per shard
        // form a stable pseudo-random pick rather than the first docs in index order.
        SearchRequestBuilder builder = createSearchRequest(context.client, indices, indicesOptions, preference,
                true, runtimeMappings)
//                We want no doc's results
                .setSize(0)
//                Define the general query
                .setQuery(QueryBuilders.functionScoreQuery(qb, new FunctionScoreQueryBuilder.FilterFunctionBuilder[]{
                        new FunctionScoreQueryBuilder.FilterFunctionBuilder(qb, new SeededRandomFunction(seed))}))
//                Then add the aggregation defined before
                .addAggregation(agg);

        final SearchResponse response;
        try {
            response = context.statsCache.search(context.client, builder.request());
        } catch (Throwable t) {
            // Any failure, including Errors, is rethrown as PlannerException. The elapsed time is
            // still recorded by the finally block.
            throw new PlannerException("Unable to compute the average values on field {} for indices {}", t, fieldName, indices);
        } finally {
            context.stats.recordAverageValues(System.currentTimeMillis() - start);
        }
        final Sampler samplerRes = (Sampler)response.getAggregations().get("average_values_sample");
        final ValueCount countRes = (ValueCount)samplerRes.getAggregations().get("count");
        // With no sampled docs this falls back to one value per doc, which also avoids a division
        // by zero.
        if(samplerRes.getDocCount() == 0){
            return 1d;
        }
        // Example: 250 values counted over 100 sampled docs give 2.5. Multi-valued fields give
        // ratios above 1.
        return countRes.getValue() / ((double) samplerRes.getDocCount());
    }
}
