/*
 * Translates an Elasticsearch search request against one virtual index into a VirtualSearchRequest
 * made of Calcite plans. translate resets the per-request fields and then runs visitRequest, which
 * fills two builders that each start from a scan of the index: the row plan receives the filter,
 * sorting, fetched columns and limit, and the aggregate plan receives the same filter and a count.
 * Each top-level aggregation becomes its own AggregationTranslator, keyed by name. The results
 * live in fields that translate overwrites, so one translation must finish before the next starts
 * on the same instance.
 */
package io.siren.federate.connector.query;

import io.siren.federate.connector.action.search.VirtualSearchRequest;
import io.siren.federate.connector.query.aggregation.AggregationUtils;
import io.siren.federate.connector.aggregation.histogram.AggregationTranslator;
import io.siren.federate.connector.query.filter.QueryFilterVisitor;
import io.siren.federate.connector.virtualindex2.IndexInfo;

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
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.range.DateRangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.ScoreSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class SearchConverter implements QueryVisitor {
    private final IndexInfo virtualIndex;
    private final QueryContext queryContext;
    /**
     * Both builders get the same filter condition, so the row plan and the counting plan see the
     * same rows.
     */
    private AggregateRelBuilder searchBuilder;
    private AggregateRelBuilder aggregateBuilder;
    private Map<String, AggregationTranslator> aggregations;
    private List<String> columnNames;
    private Set<String> hiddenColumns;
    /**
     * Set from the filter visitor's report of whether the filter was pushed down; reset on every
     * translate.
     */
    private boolean filterPushedDown = false;

    SearchConverter(IndexInfo virtualIndex, QueryContext queryContext) {
        this.queryContext = queryContext;
        this.virtualIndex = virtualIndex;
    }

    /**
     * Each call returns a fresh builder whose stack holds a scan of the virtual index by name,
     * ready for filters to be stacked on top.
     */
    private AggregateRelBuilder newScanBuilder() {
        AggregateRelBuilder builder = queryContext.newBuilder();
        builder.scan(virtualIndex.getName());
        return builder;
    }

    VirtualSearchRequest translate(SearchRequest request) {
        // Reset first because visitRequest adds to these fields; without it, columns, aggregations
        // and hidden columns from an earlier request would mix into this one.
        this.searchBuilder = newScanBuilder();
        this.aggregateBuilder = newScanBuilder();
        this.aggregations = new HashMap<>();
        this.columnNames = new ArrayList<>();
        this.hiddenColumns = new HashSet<>();
        this.filterPushedDown = false;

        visitRequest(request);
        // A size of 0 asks for aggregations only, so no row plan is sent; the unset value -1 still
        // builds one, limited to 10 rows.
        if (request.source().size() == 0) {
            return new VirtualSearchRequest(null, this.columnNames, aggregateBuilder.build(), this.aggregations, this.hiddenColumns, this.filterPushedDown);
        } else {
            RelNode searchNode = this.searchBuilder.build();
            return new VirtualSearchRequest(searchNode, this.columnNames, aggregateBuilder.build(), this.aggregations, this.hiddenColumns, this.filterPushedDown);
        }
    }

    @Override
    public void visitRequest(SearchRequest searchRequest) {
        SearchSourceBuilder source = searchRequest.source();
        ValidationException exception = new ValidationException();
        // Profiling and explain are rejected before any builder is touched.
        if (source.profile()) {
            exception.addValidationError("Query profiling is not supported by Federate Connector.");
            throw exception;
        }
        if (Boolean.TRUE.equals(source.explain())) {
            exception.addValidationError("Search explanation is not supported by Federate Connector.");
            throw exception;
        }
        int from = source.from();
        // SearchSourceBuilder reports -1 when size is unset, so hits default to 10 rows; an
        // explicit size is used as given.
        int size = source.size() == -1 ? Integer.valueOf(10) : source.size(); // Hits are limited by default

        // Registers the search in Calcite
        BuilderContext builderContext = new BuilderContext(searchBuilder, queryContext.getZoneId(), virtualIndex.getColumnTypes(), virtualIndex.getName(), virtualIndex.getFieldNames(), virtualIndex.getHiddenFields());
        QueryFilterVisitor queryVisitor = new QueryFilterVisitor(queryContext);
        // The filter is built by QueryFilterVisitor, not by the inherited bool-only walk, which
        // this override never calls.
        FilterContext searchFilter = queryVisitor.visit(builderContext, source.query());
        this.filterPushedDown = searchFilter.isFilterPushedDown();
        // Apply the conditions to the search builder to filter the results.
        if (searchFilter.getPredicates().size() > 0) {
            // Skipped when there are no predicates, leaving the plan as a plain scan; the
            // aggregate plan below gets the identical condition so its count matches the hits.
            this.searchBuilder.applyFilter(searchFilter.getCondition(), searchFilter.getPredicates());
        }
        // Apply the conditions to the aggregate builder to filter the results.
        if (searchFilter.getPredicates().size() > 0) {
            this.aggregateBuilder.applyFilter(searchFilter.getCondition(), searchFilter.getPredicates());
        }

        // Apply the aggregate.
        aggregateBuilder.aggregate(aggregateBuilder.groupKey(), aggregateBuilder.countStar(null));

        // Register the aggregations in Calcite
        if (source.aggregations() != null) {
            // A later aggregation with the same name replaces an earlier one in the map.
            for (AggregationBuilder aggregationBuilder : source.aggregations().getAggregatorFactories()) {
                // Each aggregation gets its own filter context, possibly extended with a not-null
                // check on its field.
                FilterContext aggFilterContext = withNotNullFilter(aggregationBuilder, searchFilter);
                AggregationTranslator aggregationContext = AggregationTranslator.create(aggregationBuilder, this.queryContext, aggFilterContext, this.virtualIndex, null);

                aggregations.put(aggregationBuilder.getName(), aggregationContext);
            }
        }

        // Register the field to fetch as columns
        builderContext.applyFetchSource(searchBuilder, searchRequest.source().fetchSource());

        List<RexNode> sorts = new ArrayList<>();
        // Apply the row sorting.
        if (source.sorts() != null) {
            for (SortBuilder sortBuilder : source.sorts()) {
                if (sortBuilder instanceof FieldSortBuilder) {
                    FieldSortBuilder fieldSortBuilder = (FieldSortBuilder) sortBuilder;
                    // Any explicit sort mode, such as min or max over multi-valued fields, is
                    // rejected.
                    if (fieldSortBuilder.sortMode() != null) {
                        exception.addValidationError(String.format("Unsupported sort mode: %s.", fieldSortBuilder.sortMode().toString()));
                        throw exception;
                    }
                    String columnName = fieldSortBuilder.getFieldName();
                    // Meta and internal fields and columns the index lacks are skipped silently,
                    // as are score sorts below, so a request can end up with fewer sorts than it
                    // asked for, or with none.
                    if (BuilderContext.isMetaField(columnName) || BuilderContext.isInternalField(columnName)) {
                        // Ignore meta/internal fields
                    } else if (builderContext.hasColumn(columnName)) { // If the field does not exist, the sort is ignored
                        RexNode ordinalRef = builderContext.getField(columnName);
                        // Ascending is the default ordering, so only DESC needs wrapping.
                        if (fieldSortBuilder.order().equals(SortOrder.DESC)) {
                            ordinalRef = builderContext.getRelBuilder().desc(ordinalRef);
                        }
                        // Each applied sort column is also recorded in columnNames in request
                        // order; a column sorted twice is recorded twice.
                        this.columnNames.add(columnName);
                        sorts.add(ordinalRef);
                    }
                } else if (sortBuilder instanceof ScoreSortBuilder) {
                    // Score sorts are ignored
                } else {
                    // Other sort types, such as script or geo-distance sorts, fail the whole
                    // request.
                    exception.addValidationError(String.format("Unsupported sort field: %s.", sortBuilder.getWriteableName()));
                    throw exception;
                }
            }
        }
        if (sorts.size() > 0) {
            this.searchBuilder.sort(sorts);
        }
        // Limit and offset.
        this.searchBuilder.limit(from, size);
        // Hidden columns come from the filter context and replace the empty set that translate
        // created.
        this.hiddenColumns = searchFilter.getHiddenColumns();
    }

    /**
     * Extends the search filter with IS NOT NULL predicates on the bucket field of the aggregation
     * types handled below, when AggregationUtils says one is required. For a terms aggregation on
     * country with no missing value, the result is country IS NOT NULL combined with the search
     * condition; with missing set, rows with a null country are kept so they can fall into the
     * missing bucket.
     */
    private FilterContext withNotNullFilter(AggregationBuilder builder, FilterContext searchFilterContext) {
        if (!AggregationUtils.isNotNullFilterRequired(builder)) {
            return searchFilterContext;
        }
        List<RexNode> notNullPredicates = new ArrayList<>();
        if (builder instanceof TermsAggregationBuilder) {
            TermsAggregationBuilder bucketBuilder = (TermsAggregationBuilder) builder;
            String columnName = bucketBuilder.field();
            if (bucketBuilder.missing() == null) {
                // Field references come from searchBuilder, which scans the same virtual index as
                // the aggregate plan.
                notNullPredicates.add(this.searchBuilder.isNotNull(this.searchBuilder.field(columnName)));
            }
        }
        if (builder instanceof DateHistogramAggregationBuilder) {
            DateHistogramAggregationBuilder bucketBuilder = (DateHistogramAggregationBuilder) builder;
            String columnName = bucketBuilder.field();
            notNullPredicates.add(this.searchBuilder.isNotNull(this.searchBuilder.field(columnName)));
        }
        if (builder instanceof RangeAggregationBuilder) {
            RangeAggregationBuilder bucketBuilder = (RangeAggregationBuilder) builder;
            String columnName = bucketBuilder.field();
            notNullPredicates.add(this.searchBuilder.isNotNull(this.searchBuilder.field(columnName)));
        }
        if (builder instanceof HistogramAggregationBuilder) {
            HistogramAggregationBuilder bucketBuilder = (HistogramAggregationBuilder) builder;
            String columnName = bucketBuilder.field();
            notNullPredicates.add(this.searchBuilder.isNotNull(this.searchBuilder.field(columnName)));
        }
        if (builder instanceof DateRangeAggregationBuilder) {
            DateRangeAggregationBuilder bucketBuilder = (DateRangeAggregationBuilder) builder;
            String columnName = bucketBuilder.field();
            notNullPredicates.add(this.searchBuilder.isNotNull(this.searchBuilder.field(columnName)));
        }
        // Aggregation types not listed above leave the list empty and get the search filter as it
        // is.
        if (notNullPredicates.size() > 0) {
            return new FilterContext(notNullPredicates).and(searchFilterContext);
        } else {
            return searchFilterContext;
        }
    }
}
