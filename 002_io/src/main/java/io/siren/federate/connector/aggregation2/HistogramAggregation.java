/*
 * Translates a histogram bucket aggregation into a grouped SQL query over a virtual index and
 * turns each result row into one bucket. The constructor rejects options the SQL translation
 * cannot honour; toRexNode builds the bucket key floor((field - offset) / interval) * interval +
 * offset, which buildRelNode uses as the GROUP BY key and bucketCondition compares against a
 * bucket's key. queryParent runs the SQL, finds the key column once with getAggregationColumn,
 * calls fetchBuckets for every row and wraps the collected list with buildResult. Sub-aggregations
 * become extra aggregate calls in the same grouped query and are read back by name as metric
 * values.
 */
package io.siren.federate.connector.aggregation2;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.virtualindex2.VirtualIndex;
import io.siren.federate.connector.aggregation.Bucket;
import io.siren.federate.connector.jdbc.aggregation.result.BucketAggregationResult2;
import io.siren.federate.connector.jdbc.aggregation.result.MetricValue;
import io.siren.federate.connector.jdbc.VirtualIndexContext;
import io.siren.federate.connector.jdbc.JoinConditions;
import io.siren.federate.connector.jdbc.JdbcQueryContext;
import io.siren.federate.connector.jdbc.ResultSetProcessor;
import io.siren.federate.connector.jdbc.SimplifyingRelBuilder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.InternalOrder;
import org.elasticsearch.search.aggregations.bucket.histogram.HistogramAggregationBuilder;

/**
 * Histogram bucket aggregation on a virtual index.
 */
class HistogramAggregation extends AggregationContext {
    private final HistogramAggregationBuilder histogramBuilder;

    /**
     * Validated in the constructor to be strictly positive, so the division in toRexNode never
     * divides by zero.
     */
    private final double interval;

    HistogramAggregation(JdbcQueryContext queryContext, JoinConditions filterContext, VirtualIndex index, HistogramAggregationBuilder histoBuilder, AggregationContext parent) {
        super(queryContext, filterContext, index, histoBuilder, parent);
        interval = histoBuilder.interval();
        if (interval <= 0) {
            throw new ElasticsearchParseException("interval not set on aggregation {}.", histoBuilder.getName());
        }
        // The offset must lie in the closed range [0, interval], so an offset equal to the
        // interval passes.
        if (histoBuilder.offset() < 0 || histoBuilder.offset() > interval) {
            throw new ElasticsearchParseException("The [offset] parameter is out of range.");
        }
        if (histoBuilder.missing() != null) {
            throw new ElasticsearchParseException("The [missing] parameter is not supported on virtual indices.");
        }
        if (histoBuilder.keyed()) {
            throw new ElasticsearchParseException("The [keyed] parameter is not supported on virtual indices.");
        }
        // The check passes only when minBound is positive infinity and maxBound is negative
        // infinity, so any other bound value is rejected.
        if (histoBuilder.minBound() < Double.POSITIVE_INFINITY || histoBuilder.maxBound() > Double.NEGATIVE_INFINITY) {
            throw new ElasticsearchParseException("The [extended_bounds] parameter is not supported on virtual indices.");
        }
        histogramBuilder = histoBuilder;
    }

    @Override
    RexNode toRexNode(VirtualIndexContext builderContext) {
        final RelBuilder relBuilder = builderContext.getRelBuilder();
        final HistogramAggregationBuilder histoBuilder = histogramBuilder;
        final RexNode intervalRex = builderContext.literal(interval);
        final RexNode dividendRex;
        final RexNode offsetRex;
        // With a zero offset the subtraction and the final addition are skipped, giving simply
        // floor(field / interval) * interval.
        if (histoBuilder.offset() == 0) {
            dividendRex = builderContext.field(histoBuilder.field());
            offsetRex = null;
        }
        else {
            // pre-offset if offset != 0
            offsetRex = builderContext.literal(histoBuilder.offset());
            // Shifting by the offset before dividing makes bucket edges fall at offset + k *
            // interval instead of at multiples of the interval.
            dividendRex = relBuilder.call(SqlStdOperatorTable.MINUS, builderContext.field(histoBuilder.field()), offsetRex);
        }
        // Identify the bucket
        RexNode divisionRex = relBuilder.call(SqlStdOperatorTable.DIVIDE, dividendRex, intervalRex);
        // Bucket rounded down
        RexNode floorRex = relBuilder.call(SqlStdOperatorTable.FLOOR, divisionRex);
        if (offsetRex == null) {
            // no offset
            // bucket * interval
            return relBuilder.call(SqlStdOperatorTable.MULTIPLY, floorRex, intervalRex);
        }
        else {
            // non zero offset
            // bucket * interval + offset = ((value - offset) / interval) * interval + offset
            RexNode bucketTimesIntervalRex = relBuilder.call(SqlStdOperatorTable.MULTIPLY, floorRex, intervalRex);
            // Example with interval 5 and offset 2: value 13 gives (13 - 2) / 5 = 2.2, floor 2,
            // times 5 is 10, plus 2 is key 12; with offset 0, value -1 gives floor(-0.2) = -1 and
            // key -5, because FLOOR rounds toward negative infinity.
            return relBuilder.call(SqlStdOperatorTable.PLUS, bucketTimesIntervalRex, offsetRex);
        }
    }

    @Override
    RexNode bucketCondition(Bucket bucket, VirtualIndexContext builderContext) {
        // Rebuilds the same key expression used for grouping, so a row belongs to the bucket
        // exactly when its computed key equals the bucket's key.
        return builderContext.getRelBuilder().equals(toRexNode(builderContext), builderContext.literal(bucket.getKey()));
    }

    @Override
    RelNode buildRelNode(@Nullable Integer expectedSize) {
        final VirtualIndexContext builderContext = newRelContext();
        final SimplifyingRelBuilder relBuilder = builderContext.getRelBuilder();
        final HistogramAggregationBuilder histoBuilder = histogramBuilder;
        // The COUNT call is added first and named after the aggregation, which is the label
        // fetchBuckets later reads the document count from.
        final List<RelBuilder.AggCall> aggCalls = new ArrayList<>();
        // COUNT()
        aggCalls.add(relBuilder.count(false, histoBuilder.getName()));
        // projections
        String ivF = toIvName(histoBuilder.field());
        // getAggregationColumn looks this key column up by the field name followed by "_iv", so
        // this alias must produce that label.
        RexNode ivName = relBuilder.alias(toRexNode(builderContext), ivF);
        // The computed bucket key is the only grouping expression, so each result row is one
        // bucket.
        final RelBuilder.GroupKey groupKey = relBuilder.groupKey(ivName);
        // add sub aggregations
        getSubContexts().forEach(ctx -> {
            aggCalls.add(VirtualIndexContext.buildAggCall(builderContext, ctx.getAggregationBuilder()));
        });
        // The output has the group key as field 0 and the count as field 1, followed by the
        // sub-aggregation calls; the sort below relies on these positions.
        relBuilder.aggregate(groupKey, aggCalls.toArray(new RelBuilder.AggCall[0]));
        // order by
        final RexNode orderExp;
        // Only four orders are translated: key ascending, key descending, count descending, and
        // count ascending either directly or as the first element of a compound order; anything
        // else is rejected.
        if (InternalOrder.isKeyAsc(histoBuilder.order())) {
            // ASC _key
            // build expression
            orderExp = relBuilder.field(0);
        }
        else if (InternalOrder.isKeyDesc(histoBuilder.order())) {
            // DESC _key
            // build expression
            orderExp = relBuilder.call(SqlStdOperatorTable.DESC, relBuilder.field(0));
        }
        else if (isCountAscending(histoBuilder.order())) {
            // ASC _count
            orderExp = relBuilder.field(1);
        }
        else if (InternalOrder.isCountDesc(histoBuilder.order())) {
            // DESC _count
            orderExp = relBuilder.call(SqlStdOperatorTable.DESC, relBuilder.field(1));
        }
        else {
            // Orders on sub-aggregation values, for example, end here, since they cannot be mapped
            // onto the two fixed columns.
            throw new ElasticsearchParseException("The [order] parameter value is not supported on virtual indices.");
        }
        // Only a single sort expression is emitted, so later elements of a compound order are
        // ignored.
        relBuilder.sort(orderExp);
        return relBuilder.build();
    }

    /**
     * Whether the order, or the first element of a compound order, is ascending by count.
     */
    private static boolean isCountAscending(BucketOrder order) {
        // The equality test is by reference, so it matches only when BucketOrder.count(true)
        // returns the same instance that was passed in.
        final BucketOrder countAscOrder = BucketOrder.count(true);
        if (order == countAscOrder) {
            return true;
        }
        else if (order instanceof InternalOrder.CompoundOrder) {
            InternalOrder.CompoundOrder compoundOrder = (InternalOrder.CompoundOrder) order;
            List<BucketOrder> orderElements = compoundOrder.orderElements();
            // Only the first element of a compound order is checked, recursively; an empty
            // compound order yields false.
            if (orderElements.size() >= 1) {
                return isCountAscending(orderElements.get(0));
            }
        }
        return false;
    }

    @Override
    int getAggregationColumn(ResultSetProcessor resultSetProcessor) {
        String label = String.format("%s_iv", histogramBuilder.field());
        int foundAggCol = resultSetProcessor.getColumnIndex(label);
        // JDBC columns are numbered from 1, so any index of zero or below is treated as not found.
        if (foundAggCol <= 0) {
            throw new ElasticsearchException("Could not find aggregation {} in JDBC ResultSet", aggregationBuilder.getName());
        }
        return foundAggCol;
    }

    @Override
    ImmutableList<Bucket> fetchBuckets(int aggregationColumn, ResultSetProcessor resultSetProcessor) throws SQLException {
        final ResultSet resultSet = resultSetProcessor.getResultSet();
        // Rows whose count is below minDocCount yield no bucket; with minDocCount 3, a row with
        // count 2 returns an empty list, while a minimum of 0 or 1 never drops a grouped row,
        // because such rows always have a count of at least 1.
        if (resultSet.getLong(aggregationBuilder.getName()) < histogramBuilder.minDocCount()) {
            return ImmutableList.of();
        }
        // 1. Build sub bucket aggregations (leaf aggs)
        final Map<String, InternalAggregation> subAggs = new HashMap<>();
        for (final AggregationContext subAggContext : getSubContexts()) {
            final String agg_name = subAggContext.getAggregationBuilder().getName();
            // Sub-aggregation values are read by name with ResultSet.getDouble, which returns 0.0
            // for a SQL null.
            final InternalAggregation internalAgg = new MetricValue(agg_name,
                    resultSet.getDouble(agg_name),
                    subAggContext.getMetadata());
            subAggs.put(agg_name, internalAgg);
        }
        // 2. Build bucket
        Object key = resultSetProcessor.getObject(aggregationColumn);
        Object count = resultSetProcessor.getObjectByLabel(aggregationBuilder.getName());
        // Key and count are passed on as the raw JDBC objects, without conversion to a particular
        // numeric type.
        final Bucket bucket = new Bucket(key, count, null, subAggs);
        return ImmutableList.of(bucket);
    }

    @Override
    AggregationResult buildResult(ImmutableList<Bucket> buckets) {
        AggregationResult result = new AggregationResult();
        result.setBuckets(buckets);
        // The bucket list is stored on the result and also wrapped as a named bucket aggregation
        // carrying this aggregation's metadata.
        BucketAggregationResult2 aggResultBuckets = new BucketAggregationResult2(histogramBuilder.getName(), buckets, getMetadata());
        result.addAggregation(aggResultBuckets);
        return result;
    }

    @Override
    AggregationResult queryParent(Logger logger, ResultSetProcessor sourceResultSetProcessor) throws SQLException {
        final List<Bucket> buckets = new ArrayList<>();
        final RelNode relNode = buildRelNode(null);
        // Unlike the metric aggregations, which pass null, an explicit unspecified null direction
        // is passed for the sort.
        final String sql = queryContext.toSqlString(relNode, RelFieldCollation.NullDirection.UNSPECIFIED, getVirtualIndex().getSqlDialect());
        try (final Connection conn = queryContext.openConnection();
             final Statement statement = queryContext.createStatement(conn);
        ) {
            queryContext.executeStatement(statement, sql);
            try (final ResultSet resultSet = statement.getResultSet()) {
                final ResultSetProcessor resultSetProcessor = sourceResultSetProcessor.forResultSet(resultSet);
                // The key column is resolved once before iterating, so a missing column fails even
                // when the query returns no rows.
                int aggregrationColumn = getAggregationColumn(resultSetProcessor);
                while (resultSet.next()) {
                    final ImmutableList<Bucket> bucketRows = fetchBuckets(aggregrationColumn, resultSetProcessor);
                    // one bucket per row
                    buckets.addAll(bucketRows);
                }
            }
        }
        // Buckets keep the SQL sort order, since rows are appended in the order they are read.
        return buildResult(ImmutableList.copyOf(buckets));
    }
}
