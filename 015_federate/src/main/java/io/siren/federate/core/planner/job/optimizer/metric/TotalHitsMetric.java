/*
 * Counts the documents that match a scan's expression tree and have a value for a field. It does
 * this with a size-0 search sent through the stats cache. The count is a long widened to double
 * for the caller. Elapsed time is recorded in the context's ExecutionStats whether or not the
 * search succeeds, and any failure is rethrown as PlannerException.
 */
package io.siren.federate.core.planner.job.optimizer.metric;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.job.normalize.ExpressionTreeNormalizer;
import io.siren.federate.core.planner.job.optimizer.CostContext;
import io.siren.federate.core.planner.querytree.ExpressionTree;
import io.siren.federate.core.planner.querytree.ExpressionTreeUtil;
import io.siren.federate.core.planner.job.rel.LogicalScan;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.calcite.rel.RelNode;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Counts the documents matching a scan's expression tree that have a value for a given field.
 */
public class TotalHitsMetric extends BaseMetric {

    /**
     * Only LogicalScan is accepted; any other RelNode throws IllegalArgumentException.
     */
    public double estimate(CostContext context, RelNode rel, String fieldName) {
        return switch (rel) {
            case LogicalScan tableFunctionScan -> estimate(context, tableFunctionScan, fieldName);
            default -> throw new IllegalArgumentException(String.format("Illegal RelNode (%s) passed to %s",
                    rel.getClass().getSimpleName(), getClass().getSimpleName()));
        };
    }

    public double estimate(CostContext context, LogicalScan scan, String fieldName) {
        // A null field fails before any request is built or any time is recorded.
        if (fieldName == null) {
            throw new NullPointerException("Total hits must be computed with a field");
        }
//        Count the number of hits for a particular field.
        return countHits(scan.getIndexTable().getIndices(), scan.getSearchParams().getIndicesOptions(),
            scan.getSearchParams().getExpressionTree(), Optional.ofNullable(scan.getSearchParams().getRuntimeMappings()).orElse(Collections.emptyMap()), context, fieldName);
    }

    private long countHits(final String[] indices, IndicesOptions indicesOptions, final ExpressionTree expressionTreeNode, final Map<String, Object> runtimeMappings,
            final CostContext context, final String fieldName) {
        // Start is taken before the query is built, so the recorded time covers building the query
        // and the search.
        long start = System.currentTimeMillis();

//        Is the fieldName a runtime field or an index mapping
        boolean isRuntimeField = runtimeMappings.containsKey(fieldName);

        // The expression tree is normalized before conversion, so the count is restricted by the
        // scan's own filter.
        BoolQueryBuilder qb = QueryBuilders.boolQuery()
                .filter(ExpressionTreeUtil.toQueryBuilder(ExpressionTreeNormalizer.normalize(expressionTreeNode)));
        // A runtime field is detected by its key in runtimeMappings; for it match_all is added,
        // which does not narrow the result, so documents without a value are counted too.
        if (isRuntimeField) {
//            No need to check for existence
            qb.filter(QueryBuilders.matchAllQuery());
        } else {
            qb.filter(QueryBuilders.existsQuery(fieldName));
        }

        // The preference is a hash of indices, field and expression tree, so repeated counts with
        // the same inputs send the same preference string and go to the same shard copies.
        final String preference = Integer.toString(Objects.hash(Arrays.hashCode(indices), fieldName, expressionTreeNode));

        // setTrackTotalHits(true) asks for an exact total instead of one capped at the default
        // limit, and size 0 returns no documents.
        SearchRequestBuilder requestBuilder = createSearchRequest(context.client, indices, indicesOptions, preference,
                true, runtimeMappings)
                .setTrackTotalHits(true)
                .setSize(0)
                .setQuery(qb);

        try {
            final SearchResponse response = context.statsCache.search(context.client, requestBuilder.request());
            return response.getHits().getTotalHits().value;
        } catch (Throwable t) {
            // Any Throwable, Errors included, is wrapped with the query and indices in the
            // message.
            throw new PlannerException("Unable to get the number of hits with query {} on indices {}", t, qb, indices);
        } finally {
            // Runs on failure too, so the recorded call count and time include failed searches.
            context.stats.recordTotalHits(System.currentTimeMillis() - start);
        }
    }
}
