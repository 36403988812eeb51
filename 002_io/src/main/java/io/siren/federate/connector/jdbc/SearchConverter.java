/*
 * Translates an Elasticsearch search request against a virtual index into two relational plans
 * over the index's table. The search plan filters, sorts and pages the hit rows, and the aggregate
 * plan applies the same filters and starts with a row count. translate resets all per-request
 * state and creates both builders, then visitSearchRequest fills the plans, the aggregation
 * contexts, the sorted column names, the foreign-index fields and the score flag. translate then
 * packages them into a VirtualSearchPlan. visitSearchRequest relies on translate having run first,
 * since the builders and collections it writes into are created there.
 */
package io.siren.federate.connector.jdbc;

import io.siren.federate.connector.action.search.VirtualSearchPlan;
import io.siren.federate.connector.aggregation.AggregationUtils;
import io.siren.federate.connector.aggregation2.AggregationContext;
import io.siren.federate.connector.filter.QueryTranslator;
import io.siren.federate.connector.virtualindex2.VirtualIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.ValidationException;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.HistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.range.DateRangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.ScoreSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class SearchConverter implements QueryTreeVisitor {

    private final VirtualIndex virtualIndex;

    private final QueryContext queryContext;

    /**
     * Builder for the row query; it is null until translate runs, and translate replaces it on
     * every call.
     */
    private SimplifyingRelBuilder searchPlan;

    /**
     * Gets the same filters as searchPlan but no sort or limit; its first aggregate is a COUNT(*)
     * over an empty group key, so it yields one total-count row.
     */
    private SimplifyingRelBuilder aggregatePlan;

    /**
     * Keyed by aggregation name, so two top-level aggregations with the same name keep only the
     * last context.
     */
    private Map<String, AggregationContext> aggregations;

    /**
     * Request-ordered names of the columns actually sorted on; _index sorts, unknown columns and
     * score sorts never reach this list.
     */
    private List<String> sortedColumns;

    private Set<String> filteredFields;

    /**
     * Copied from whether the query translation was truncated.
     */
    private boolean needsScore = false;

    SearchConverter(VirtualIndex virtualIndex, QueryContext queryContext) {
        this.queryContext = queryContext;
        this.virtualIndex = virtualIndex;
    }

    /**
     * Each call starts from a fresh dialect builder scanning the virtual index table, so the
     * search and aggregate plans are separate trees over the same table.
     */
    private SimplifyingRelBuilder newPlanBuilder() {
        SimplifyingRelBuilder builder = queryContext.createDialect();
        builder.scan(virtualIndex.getTableName());
        return builder;
    }

    /**
     * Executes the translation of the Elasticsearch Search request passed into the current instance
     * into an object that contains a RelNode. The RelNode represents a SQL operation of the search for
     * which this search converter is constructed.
     *
     * @param request The Elasticsearch search request.
     * @return a VirtualSearchPlan that contains SQL representation of the underlying query.
     */
    VirtualSearchPlan translate(SearchRequest request) {
        searchPlan = newPlanBuilder();
        aggregatePlan = newPlanBuilder();
        aggregations = new HashMap<>();
        sortedColumns = new ArrayList<>();
        filteredFields = new HashSet<>();
        needsScore = false;

        //Let's transform the query.
        visitSearchRequest(request);

        // A size of zero asks only for counts and aggregations, so the search node is left null
        // and only the aggregate plan is built.
        if (request.source().size() == 0) {
            return new VirtualSearchPlan(null, sortedColumns, aggregatePlan.build(), aggregations, filteredFields, needsScore);
        }

        // Assemble the search plan.
        RelNode searchNode = searchPlan.build();

        return new VirtualSearchPlan(searchNode, sortedColumns, aggregatePlan.build(), aggregations, filteredFields, needsScore);
    }

    @Override
    public void visitSearchRequest(SearchRequest searchRequest) {
        SearchSourceBuilder source = searchRequest.source();
        // Each check adds a single error and throws at once, so at most one validation error is
        // ever reported.
        ValidationException exception = new ValidationException();

        if (source.profile()) {
            exception.addValidationError("Query profiling is not supported by Federate Connector.");
            throw exception;
        }
        if (Boolean.TRUE.equals(source.explain())) {
            exception.addValidationError("Search explanation is not supported by Federate Connector.");
            throw exception;
        }

        // from is used as given. For example, from 20 with no size set gives limit(20, 10).
        int from = source.from();
        //An unset size defaults to 10, as in Elasticsearch
        int size = source.size() == -1 ? 10 : source.size();

        VirtualIndexContext builderContext = new VirtualIndexContext(searchPlan, queryContext.getZoneId(), virtualIndex.getName(), virtualIndex.getTableName(), virtualIndex.getDatasource(), virtualIndex.getPrimaryKey());
        QueryTranslator queryVisitor = new QueryTranslator(queryContext);

        // The returned predicates and correlation variables are applied to both plans, so that
        // counts and aggregations cover the same rows as the hits.
        JoinConditions searchFilter = queryVisitor.translate(builderContext, source.query());
        needsScore = searchFilter.isTruncated();

        if (searchFilter.getPredicates().size() > 0) {
            searchPlan.correlatedFilters(searchFilter.getCorrelVariables(), searchFilter.getPredicates());
        }

        // The two plans are separate builders, so each needs its own copy of the filter.
        if (searchFilter.getPredicates().size() > 0) {
            aggregatePlan.correlatedFilters(searchFilter.getCorrelVariables(), searchFilter.getPredicates());
        }

        // Let's start by just counting the rows...
        aggregatePlan.aggregate(aggregatePlan.groupKey(), aggregatePlan.countStar(null));

        // Each top-level aggregation gets a context whose filter is the search filter, plus a
        // non-null condition on the bucketed field for bucket aggregations.
        if (source.aggregations() != null) {
            for (AggregationBuilder builder : source.aggregations().getAggregatorFactories()) {
                JoinConditions aggFilterContext = addNotNullFilter(builder, searchFilter);

                AggregationContext aggregationContext = AggregationContext.createContext(
                        builder,
                        queryContext,
                        aggFilterContext,
                        this.virtualIndex,
                        null);
                aggregations.put(builder.getName(), aggregationContext);
            }
        }

        // Applied only to the search plan, after the filters; the aggregate plan is not affected.
        builderContext.applySourceFilter(searchPlan, searchRequest.source().fetchSource());

        List<RexNode> sorts = new ArrayList<>();
        if (source.sorts() != null) {
            for (SortBuilder sortBuilder : source.sorts()) {
                if (sortBuilder instanceof FieldSortBuilder) {
                    FieldSortBuilder fieldSortBuilder = (FieldSortBuilder) sortBuilder;

                    // Any explicit sort mode, which Elasticsearch uses to pick a value from
                    // multi-valued fields, is rejected.
                    if (fieldSortBuilder.sortMode() != null) {
                        exception.addValidationError(String.format("Unsupported sort mode: %s.", fieldSortBuilder.sortMode().toString()));
                        throw exception;
                    }

                    String columnName = fieldSortBuilder.getFieldName();

                    //We simply throw away Elasticsearch _index fields as we treat it as a Sort with no effect
                    if (VirtualIndexContext.isIndexField(columnName)) {
                        continue;
                    }

                    // Sorting on a column that does not exist is ignored.
                    if (!builderContext.hasColumn(columnName)) {
                        continue;
                    }

                    RexNode fieldRex = builderContext.field(columnName);

                    // Ascending is the default, so only DESC needs the field wrapped.
                    if (fieldSortBuilder.order().equals(SortOrder.DESC)) {
                        fieldRex = builderContext.getRelBuilder().desc(fieldRex);
                    }

                    sortedColumns.add(columnName);
                    sorts.add(fieldRex);
                } else if (sortBuilder instanceof ScoreSortBuilder) {
                    //We simply throw away a score sort as it has no effect.
                    continue;
                } else {
                    exception.addValidationError(String.format("Unsupported sort field: %s.", sortBuilder.getWriteableName()));
                    throw exception;
                }
            }
        }

        // Sorting is added before the limit, so paging takes place over ordered rows.
        if (sorts.size() > 0) {
            searchPlan.sort(sorts);
        }

        searchPlan.limit(from, size);

        // Replaces the empty set created by translate with the foreign indices recorded during
        // filter translation.
        filteredFields = searchFilter.getForeignIndices();
    }

    /**
     * Non-bucket aggregations keep the search filter unchanged. For bucket aggregations, IS NOT
     * NULL predicates on the bucketed field are merged with the search filter, so rows with a null
     * key form no bucket.
     */
    private JoinConditions addNotNullFilter(AggregationBuilder builder, JoinConditions searchFilterContext) {
        if (!AggregationUtils.isBucketAggregation(builder)) {
            return searchFilterContext;
        }

        List<RexNode> notNullPredicates = new ArrayList<>();

        if (builder instanceof TermsAggregationBuilder) {
            TermsAggregationBuilder bucketBuilder = (TermsAggregationBuilder) builder;
            String columnName = bucketBuilder.field();

            // A terms aggregation with a missing value must keep rows with null keys so they fall
            // under that value. The other handled bucket types always drop nulls.
            if (bucketBuilder.missing() == null) {
                notNullPredicates.add(searchPlan.isNotNull(searchPlan.field(columnName)));
            }
        }

        if (builder instanceof DateHistogramAggregationBuilder) {
            DateHistogramAggregationBuilder bucketBuilder = (DateHistogramAggregationBuilder) builder;
            String columnName = bucketBuilder.field();

            notNullPredicates.add(searchPlan.isNotNull(searchPlan.field(columnName)));
        }

        if (builder instanceof RangeAggregationBuilder) {
            RangeAggregationBuilder bucketBuilder = (RangeAggregationBuilder) builder;
            String columnName = bucketBuilder.field();

            notNullPredicates.add(searchPlan.isNotNull(searchPlan.field(columnName)));

        }

        if (builder instanceof HistogramAggregationBuilder) {
            HistogramAggregationBuilder bucketBuilder = (HistogramAggregationBuilder) builder;
            String columnName = bucketBuilder.field();

            notNullPredicates.add(searchPlan.isNotNull(searchPlan.field(columnName)));
        }

        if (builder instanceof DateRangeAggregationBuilder) {
            DateRangeAggregationBuilder bucketBuilder = (DateRangeAggregationBuilder) builder;
            String columnName = bucketBuilder.field();

            notNullPredicates.add(searchPlan.isNotNull(searchPlan.field(columnName)));
        }

        // The list is empty for a bucket type not handled above, or for a terms aggregation with a
        // missing value. In that case the search filter is returned as is.
        if (notNullPredicates.size() > 0) {
            return new JoinConditions(notNullPredicates).merge(searchFilterContext);
        }

        return searchFilterContext;
    }

}
