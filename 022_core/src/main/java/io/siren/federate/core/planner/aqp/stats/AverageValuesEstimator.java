/*
 * Estimates the average number of values a field holds per document in an Elasticsearch scan,
 * using a sampled search. The query keeps documents that have the field, or all documents for a
 * runtime field. Each match gets a random score with a seed fixed by the indices and field, and a
 * sampler aggregation keeps up to 100 documents per shard. The values counted in that sample are
 * divided by the sample's document count. The search runs as a task through the context's task
 * executor, the response is read on the planner executor, and the time spent is added to the
 * metrics whether or not it succeeds.
 */
package io.siren.federate.core.planner.aqp.stats;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.aqp.estimation.CostContext;
import io.siren.federate.core.planner.aqp.estimation.SearchTask;
import io.siren.federate.core.planner.aqp.execution.TaskNode;
import io.siren.federate.core.planner.aqp.execution.TaskResponse;
import io.siren.federate.core.planner.aqp.logical.EsTableScan;
import io.siren.federate.core.planner.statistics.SeededRandomScoreFunctionBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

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

public class AverageValuesEstimator extends SearchRequestFactory {

    private static final int SAMPLE_SHARD_SIZE = 100;

    public CompletableFuture<Double> estimateAverage(final CostContext context,
                                                     final RelNode node,
                                                     final String fieldName) {

        // Any TableFunctionScan passes this check, and the node is then cast to EsTableScan; all
        // other nodes throw.
        if (node instanceof TableFunctionScan) {
            return estimateAverageOfScan(context, (EsTableScan) node, fieldName);
        } else {
            throw new IllegalArgumentException("Illegal RelNode (" + node.getClass().getSimpleName() + ") passed to " + this.getClass().getSimpleName());
        }
    }

    public CompletableFuture<Double> estimateAverageOfScan(final CostContext context,
                                                           final EsTableScan scan,
                                                           final String fieldName) {

        // Missing runtime mappings become an empty map, so the containsKey check below needs no
        // null test.
        return fetchAverageValues(
                scan.getEsTable().getIndices(),
                scan.getSearchParameters().getIndicesOptions(),
                Optional.ofNullable(scan.getSearchParameters().getRuntimeMappings()).orElse(Collections.emptyMap()),
                fieldName,
                context
        );

    }

    private CompletableFuture<Double> fetchAverageValues(final String[] indices,
                                                         final IndicesOptions indicesOptions,
                                                         final Map<String, Object> runtimeMappings,
                                                         final String fieldName,
                                                         final CostContext context) {

        // A null field throws here, synchronously, rather than through the returned future.
        if (fieldName == null) {
            throw new NullPointerException("AverageValues metric must be computed with a field");
        }

        // Each document has exactly one _id, so the average is 1 and no search is sent.
        if (fieldName.equals("_id")) {
            return CompletableFuture.completedFuture((double) 1);
        }

        final long start = System.currentTimeMillis();
        // Equal indices and field always give the same seed, so repeated estimates sample the same
        // documents.
        final int seed = Objects.hash(Arrays.hashCode(indices), fieldName);

        final boolean isRuntimeField = runtimeMappings.containsKey(fieldName);

        final BoolQueryBuilder qb = QueryBuilders.boolQuery();

        // For a runtime field, every document is sampled, including those with no value, which
        // lowers the average.
        if (isRuntimeField) {
            qb.filter(QueryBuilders.matchAllQuery());
        } else {
            qb.filter(QueryBuilders.existsQuery(fieldName));
        }

        // The preference is derived from the indices, the field and the query, so identical
        // estimates go to the same shard copies; together with the request cache enabled below,
        // this lets repeated estimates be served from the cache.
        final String preference = Integer.toString(Objects.hash(Arrays.hashCode(indices), fieldName, qb));

        // The sampler keeps the top 100 documents by score on each shard, and value_count counts
        // every value, so a multi-valued field counts more than once per document.
        final AggregationBuilder agg = AggregationBuilders
                .sampler("average_values_sample")
                .shardSize(SAMPLE_SHARD_SIZE)
                .subAggregation(AggregationBuilders.count("count").field(fieldName));

        // The request cache is enabled and total hits are not tracked; size 0 is set because only
        // the aggregation is read.
        final SearchRequestBuilder builder = newSearchRequest(
                context.searchContext.getClient(),
                indices,
                indicesOptions,
                preference,
                true,
                false,
                runtimeMappings
        )
                .setSize(0)
                .setQuery(QueryBuilders.functionScoreQuery(
                        qb,
                        new FunctionScoreQueryBuilder.FilterFunctionBuilder[]{
                                new FunctionScoreQueryBuilder.FilterFunctionBuilder(
                                        qb,
                                        new SeededRandomScoreFunctionBuilder(seed))}
                ))
                .addAggregation(agg);


        final TaskNode taskNode =
                new SearchTask(context.plannerContext, builder);

        final CompletableFuture<TaskResponse> taskNodeResponseFuture = context.taskExecutor.execute(
                context.searchContext,
                context.plannerContext.getExecutor(),
                taskNode
        );


        return taskNodeResponseFuture.thenApplyAsync(taskNodeResponse -> {
            try {
                final SearchResponse response = (SearchResponse) taskNodeResponse.getResponse();

                try {
                    final Sampler samplerRes = response.getAggregations().get("average_values_sample");
                    final ValueCount countRes = samplerRes.getAggregations().get("count");

                    // An empty sample returns 1 to avoid dividing by zero. Example: 200 sampled
                    // documents with 300 values give 1.5.
                    if (samplerRes.getDocCount() == 0) {
                        return (double) 1;
                    } else {
                        return (double) countRes.getValue() / samplerRes.getDocCount();
                    }
                } finally {
                    // The response is reference-counted and released once read, even when an
                    // aggregation lookup throws.
                    response.decRef();
                }

            } catch (Throwable t) {
                // Any failure while reading, including a missing aggregation or a wrong response
                // type, is wrapped with the query and the indices.
                throw new PlannerException("Unable to get the number of hits with query {} on indices {}", t, qb, indices);
            } finally {
                context.metrics.addAverageValuesTime(System.currentTimeMillis() - start);
            }

        }, context.plannerContext.getExecutor());

    }

}
