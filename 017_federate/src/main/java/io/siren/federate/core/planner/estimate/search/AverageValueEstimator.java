/*
 * Estimates how many values one field holds per document across a scan's indices, for the
 * planner's cost model. The scan's indices, indices options and runtime mappings come from its
 * search request. One sampling search returns a value count and a sampled document count, and
 * their ratio is the estimate. The search time is added to the context's timer.
 */
package io.siren.federate.core.planner.estimate.search;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.optimizer.cost.ExecutionContext;
import io.siren.federate.core.planner.optimizer.rel.LogicalScan;
import io.siren.federate.core.planner.statistics.SeededScoreFunctionBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.sampler.Sampler;
import org.elasticsearch.search.aggregations.metrics.ValueCount;

public class AverageValueEstimator extends Estimator {

    /**
     * Maximum number of top-scoring documents the sampler keeps on each shard, so one estimate
     * costs at most this many documents per shard whatever the index size.
     */
    private static final int SHARD_SIZE = 100;

    @Override
    public double estimate(ExecutionContext context, RelNode rel, MetadataQuery mq, String fieldName) {
        if (rel instanceof TableFunctionScan) {
            return estimateScan(context, (LogicalScan) rel, mq, fieldName);
        } else {
            throw new IllegalArgumentException("Illegal RelNode (" + rel.getClass().getSimpleName()
                    + ") passed to " + this.getClass().getSimpleName());
        }
    }

    public double estimateScan(ExecutionContext context, LogicalScan scan, MetadataQuery mq,
            String fieldName) {
        SearchRequest searchRequest = scan.getSearchRequest();

        // A request without a runtime mappings section gets an empty map, so computeAverage can
        // call containsKey without a null check.
        return computeAverage(scan.getIndexInfo().getIndices(), searchRequest.indicesOptions(),
                searchRequest.source().query(),
                Optional.ofNullable(searchRequest.source().runtimeMappings()).orElse(Collections.emptyMap()),
                fieldName, context);
    }

    private double computeAverage(String[] indices, IndicesOptions indicesOptions, QueryBuilder queryBuilder,
            Map<String, Object> runtimeMappings, String fieldName,
            ExecutionContext context) {
        if (fieldName == null) {
            throw new NullPointerException("AverageValues metric must be computed with a field");
        }
        // Every Elasticsearch document has exactly one _id, so its average is 1 and no search is
        // run.
        if (fieldName.equals("_id")) {
            return 1;
        }
        long start = System.currentTimeMillis();
        // The seed depends only on the indices and the field, so the seeded scoring ranks
        // documents alike on each call and repeated estimates sample the same documents.
        int seed = Objects.hash(Arrays.hashCode(indices), fieldName);
        boolean isRuntimeField = runtimeMappings.containsKey(fieldName);

        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        // A field declared in the runtime mappings gets no exists filter, so any document may be
        // sampled.
        if (isRuntimeField) {
            qb.filter(QueryBuilders.matchAllQuery());
        } else {
            // only documents that contain the field are sampled
            qb.filter(QueryBuilders.existsQuery(fieldName));
        }
        // stable preference so that repeated estimates target the same shard copies
        String preference = Integer.toString(Objects.hash(Arrays.hashCode(indices), fieldName, qb));

        // The value_count sub-aggregation counts field values only inside the sampled documents,
        // not across the whole index.
        AggregationBuilder agg =
                AggregationBuilders.sampler("average_values_sample").shardSize(SHARD_SIZE).subAggregation(
                        AggregationBuilders.count("count").field(fieldName));
        // Size 0 returns aggregations only; the function score query applies the seeded score
        // function to documents passing the same filter, so the seed decides which documents the
        // sampler picks.
        SearchRequestBuilder builder =
                createSearchRequestBuilder(context.client, indices, indicesOptions, preference, true, runtimeMappings)
                        .setSize(0).setQuery(
                                QueryBuilders.functionScoreQuery(qb,
                                        new FunctionScoreQueryBuilder.FilterFunctionBuilder[]{
                                                new FunctionScoreQueryBuilder.FilterFunctionBuilder(qb,
                                                        new SeededScoreFunctionBuilder(seed))})).addAggregation(agg);

        SearchResponse response;
        try {
            response = context.searchExecutor.search(context.client, builder.request());
        } catch (Throwable t) {
            throw new PlannerException("Unable to compute the average values on field {} for indices {}", t, fieldName,
                    indices);
        } finally {
            // In finally, so failed searches are timed too.
            context.timer.addAverageTime(System.currentTimeMillis() - start);
        }
        Sampler samplerRes = (Sampler) response.getAggregations().get("average_values_sample");
        ValueCount countRes = (ValueCount) samplerRes.getAggregations().get("count");

        // With no sampled documents the division below would be by zero, so 1 is returned instead.
        if (samplerRes.getDocCount() == 0) {
            return 1;
        }

        // Example: two shards each sample 100 documents holding 260 values of the field, giving
        // 260 / 200 = 1.3.
        return (double) countRes.getValue() / samplerRes.getDocCount();
    }
}
