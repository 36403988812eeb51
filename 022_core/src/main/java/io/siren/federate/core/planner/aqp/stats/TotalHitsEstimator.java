/*
 * Estimates how many documents of an Elasticsearch scan match its filter and have a value for a
 * given field, by sending a count-only search. The scan's filter expression is rewritten with the
 * runtime field names, turned into physical join operands by JoinQueryBuilderVisitor, converted to
 * a query, and combined with a field-exists filter. If the final query contains a typed or
 * compound query, it runs over the scan's point in time. Otherwise it runs over the indices with a
 * preference derived from the request. The exact total hit count is returned as a double, and the
 * elapsed time is added to the metrics.
 */
package io.siren.federate.core.planner.aqp.stats;

import io.siren.federate.core.action.search.lock.SearchContextIds;
import io.siren.federate.core.index.query.CompoundQuery;
import io.siren.federate.core.index.query.TypedQuery;
import io.siren.federate.core.planner.aqp.estimation.CostContext;
import io.siren.federate.core.planner.aqp.estimation.SearchTask;
import io.siren.federate.core.planner.aqp.execution.TaskNode;
import io.siren.federate.core.planner.aqp.execution.TaskResponse;
import io.siren.federate.core.planner.aqp.expr.ExpressionTreeNode;
import io.siren.federate.core.planner.aqp.expr.ExpressionQueries;
import io.siren.federate.core.planner.aqp.logical.EsTableScan;
import io.siren.federate.core.planner.aqp.logical.FilterPushdown;
import io.siren.federate.core.planner.aqp.rel.JoinQueryBuilderVisitor;
import io.siren.federate.core.planner.aqp.visitor.JoinQueryVisitor;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.apache.calcite.rel.RelNode;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class TotalHitsEstimator extends SearchRequestFactory {

    public CompletableFuture<Double> estimateTotalHits(final CostContext context,
                                                final RelNode rel,
                                                String fieldName) {
        // Only EsTableScan is handled; any other node throws IllegalArgumentException before a
        // future is created.
        return switch (rel) {
            case EsTableScan scan -> estimateTotalHitsOfScan(context, scan, fieldName);
            default -> throw new IllegalArgumentException(
                    String.format("Illegal RelNode (%s) passed to %s",
                            rel.getClass().getSimpleName(),
                            this.getClass().getSimpleName())
            );
        };
    }

    public CompletableFuture<Double> estimateTotalHitsOfScan(final CostContext context,
                                                             EsTableScan scan,
                                                             String fieldName) {
        // A null field fails synchronously rather than through the future.
        if (fieldName == null) {
            throw new NullPointerException("Total hits must be computed with a field");
        }

        return fetchTotalHits(
                scan.getEsTable().getSearchContextIds(),
                scan.getEsTable().getIndices(),
                scan.getSearchParameters().getIndicesOptions(),
                scan.getSearchParameters().getExpression(),
                Objects.requireNonNullElse(scan.getSearchParameters().getRuntimeMappings(), Map.<String, Object>of()),
                context,
                fieldName
        );
    }

    private CompletableFuture<Double> fetchTotalHits(final SearchContextIds contextIds,
                                                     final String[] indices,
                                                     final IndicesOptions indicesOptions,
                                                     final ExpressionTreeNode expressionTreeNode,
                                                     final Map<String, Object> runtimeMappings,
                                                     final CostContext context,
                                                     final String fieldName) {

        final long start = System.currentTimeMillis();


        // The runtime check uses the original mapping keys, before the expression is rewritten.
        boolean isRuntimeField = runtimeMappings.containsKey(fieldName);
        ExpressionTreeNode rewritten = FilterPushdown.rewriteWithRuntimeFields(expressionTreeNode, runtimeMappings.keySet());

        final JoinQueryBuilderVisitor toPhysicalOperandRule =
                new JoinQueryBuilderVisitor(context.plannerContext.getSettings(),
                        context.plannerContext.getRequestContext(),
                        context.searchContext.getClusterContext());

        // The visitor replaces join expressions with physical operands using the planner settings,
        // the request context and the cluster context; this must happen before
        // ExpressionQueries.toQuery.
        rewritten = rewritten.accept(toPhysicalOperandRule);

        final BoolQueryBuilder qb = QueryBuilders.boolQuery().filter(ExpressionQueries.toQuery(rewritten));

        // Only documents with a value for the field are counted unless it is a runtime field, in
        // which case the extra filter matches everything.
        if (isRuntimeField) {
            qb.filter(QueryBuilders.matchAllQuery());
        } else {
            qb.filter(QueryBuilders.existsQuery(fieldName));
        }


        final SearchRequestBuilder requestBuilder;
        // The point-in-time id is looked up from the scan's search context ids for these indices,
        // so those contexts must still be open when the search runs.
        if (FilterDetector.detectFilter(qb)) {
            requestBuilder = this.newPitSearchRequest(
                    context.searchContext.getClient(),
                    contextIds.getPitId(indices),
                    true,
                    true,
                    runtimeMappings);

        } else {
            // The preference hashes the original expression, not the rewritten one, so the same
            // indices, field and expression always reuse the same shard copies and cache entries.
            String preference = Integer.toString(Objects.hash(Arrays.hashCode(indices), fieldName, expressionTreeNode));
            requestBuilder = newSearchRequest(
                    context.searchContext.getClient(),
                    indices,
                    indicesOptions,
                    preference,
                    true,
                    true,
                    runtimeMappings);

        }

        requestBuilder
                .setQuery(qb);

        final TaskNode taskNode =
                new SearchTask(context.plannerContext, requestBuilder);

        final CompletableFuture<TaskResponse> taskNodeResponseFuture = context.taskExecutor.execute(
                context.searchContext,
                context.plannerContext.getExecutor(),
                taskNode
        );

        // thenApply runs on the thread that completes the task, not on the planner executor, and
        // any failure propagates without being wrapped.
        return taskNodeResponseFuture.thenApply(taskNodeResponse -> {
            try {
                final SearchResponse response = (SearchResponse) taskNodeResponse.getResponse();

                try {
                    return (double) response.getHits().getTotalHits().value;
                } finally {
                    // The response is released even if reading the hit count throws.
                    response.decRef();
                }
            } finally {
                context.metrics.addTotalHitsTime(System.currentTimeMillis() - start);
            }

        });

    }

    // Looks for typed or compound queries; a query holding one is searched through the point in time
    private final static class FilterDetector implements JoinQueryVisitor {

        /**
         * This flag starts false and is set only by the two overrides below.
         */
        private boolean matchFound;

        /**
         * A new detector is made for each call, so the flag never carries over between queries;
         * visiting the query tree triggers the overrides.
         */
        public static boolean detectFilter(QueryBuilder qb) {
            FilterDetector t = new FilterDetector();
            t.visit(qb);
            return t.matchFound;
        }

        @Override
        public void visitTypedQuery(TypedQuery<?> queryBuilder) {
            this.matchFound = true;
        }

        @Override
        public void visitCompoundQuery(CompoundQuery builder) {
            this.matchFound = true;
        }
    }

}
