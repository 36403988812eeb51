/*
 * Counts the documents in a scan's indices that match the scan's query and contain a given field,
 * for the planner's cardinality estimates. The query and runtime mappings come from the scan's
 * search request. The helper turns them into a filter, a field filter is added, and a size-zero
 * search returns the exact total hit count. Elapsed time is added to the context's timer whether
 * the search succeeds or fails.
 */
package io.siren.federate.core.planner.estimate.search;

import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.join.JoinQueryReplacer;
import io.siren.federate.core.planner.optimizer.cost.ExecutionContext;
import io.siren.federate.core.planner.optimizer.rel.LogicalScan;
import io.siren.federate.core.planner.request.DefaultRequestHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.calcite.rel.RelNode;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class TotalHitsEstimator extends Estimator {

    /**
     * Its buildFilter turns the scan's query into the first filter clause of the counting query.
     */
    protected final JoinQueryReplacer delegate = new DefaultRequestHelper();

    @Override
    public double estimate(ExecutionContext context, RelNode rel, MetadataQuery mq, String fieldName) {
        if (rel instanceof LogicalScan) {
            return estimateScan(context, (LogicalScan) rel, mq, fieldName);
        } else {
            throw new IllegalArgumentException("Illegal RelNode (" + rel.getClass().getSimpleName()
                    + ") passed to " + this.getClass().getSimpleName());
        }
    }

    public double estimateScan(ExecutionContext context, LogicalScan scan, MetadataQuery mq, String field) {
        if (field == null) {
            throw new NullPointerException("Total hits must be computed with a field");
        }
        SearchRequest searchRequest = scan.getSearchRequest();
        QueryBuilder query = searchRequest.source().query();

        // The long count is widened to double on return; a missing runtime mappings section
        // becomes an empty map.
        return countHits(scan.getIndexInfo().getIndices(), searchRequest.indicesOptions(),
                query,
                Optional.ofNullable(searchRequest.source().runtimeMappings()).orElse(Collections.emptyMap()),
                context, field);
    }

    private long countHits(String[] indices, IndicesOptions indicesOptions, QueryBuilder query,
            Map<String, Object> runtimeMappings,
            ExecutionContext context, String field) {
        long start = System.currentTimeMillis();
        boolean isRuntimeField = runtimeMappings.containsKey(field);
        // A bool query requires every filter clause to match, so only documents satisfying both
        // the scan's query and the field condition are counted; filters do not score.
        BoolQueryBuilder qb = QueryBuilders.boolQuery().filter(delegate.buildFilter(query, runtimeMappings));
        // A field declared in the runtime mappings gets no exists check, so every document
        // matching the query is counted.
        if (isRuntimeField) {
            qb.filter(QueryBuilders.matchAllQuery());
        } else {
            // only count documents that contain the field
            qb.filter(QueryBuilders.existsQuery(field));
        }

        // The same indices, field and query always produce the same preference string, so repeated
        // counts go to the same shard copies.
        String preference = Integer.toString(Objects.hash(Arrays.hashCode(indices), field, query));
        SearchRequestBuilder requestBuilder =
                createSearchRequestBuilder(context.client, indices, indicesOptions, preference, true, runtimeMappings)
                        .setTrackTotalHits(true).setSize(0).setQuery(qb);
        try {
            SearchResponse response = context.searchExecutor.search(context.client, requestBuilder.request());
            return response.getHits().getTotalHits().value;
        } catch (Throwable t) {
            throw new PlannerException("Unable to get the number of hits with query {} on indices {}", t, query,
                    indices);
        } finally {
            // Runs in finally, so the time of failed searches is recorded too.
            context.timer.addTotalHitsTime(System.currentTimeMillis() - start);
        }
    }
}
