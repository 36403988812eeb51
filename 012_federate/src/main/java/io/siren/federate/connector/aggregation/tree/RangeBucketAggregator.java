/*
 * Translates an Elasticsearch range aggregation into a single SQL aggregate query with no
 * grouping. For every configured range it counts the rows that match a half-open predicate, using
 * COUNT over a CASE that yields 1 or NULL. It also adds one metric call per sub-aggregation,
 * filtered by the same predicate. executeAggregation generates SQL from toRelNode, runs it and
 * reads the one result row. fetchBuckets then walks the ranges in the same order and rebuilds each
 * column alias from a name plus a 1-based counter, so the alias scheme in toRelNode and
 * fetchBuckets must stay in step.
 */
package io.siren.federate.connector.aggregation.tree;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.index.ConnectorIndex;
import io.siren.federate.connector.common.BuilderContext;
import io.siren.federate.connector.common.NodeBuilder;
import io.siren.federate.connector.common.PredicateSet;
import io.siren.federate.connector.common.QueryContext;
import io.siren.federate.connector.common.ResultSetProcessor;
import io.siren.federate.connector.aggregation.ConnectorBucket;
import io.siren.federate.connector.aggregation.NumericRange;
import io.siren.federate.connector.aggregation.RangeBucket;
import io.siren.federate.connector.aggregation.RangeAggregationResult;
import io.siren.federate.connector.aggregation.SingleValueMetric;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregator;

class RangeBucketAggregator extends AggregationNode {

    private final RangeAggregationBuilder rangeBuilder;
    /**
     * Filled once in the constructor, in builder order; that order fixes the counter suffix each
     * range gets in toRelNode and fetchBuckets.
     */
    private final List<NumericRange> ranges = new ArrayList<>();

    RangeBucketAggregator(QueryContext queryContext, PredicateSet filterContext,
                          ConnectorIndex index, RangeAggregationBuilder builder, AggregationNode parent) {

        super(queryContext, filterContext, index, builder, parent);
        List<RangeAggregator.Range> builderRanges = builder.ranges();
        // Rejected up front, because with no ranges toRelNode would add no count calls at all.
        if (builderRanges.size() == 0) {
            throw new ElasticsearchParseException("ranges not set on aggregation {}.", builder.getName());
        }
        // Only a plain field reference is translated into SQL, so a script cannot be honoured
        // here.
        if (builder.script() != null) {
            throw new ElasticsearchParseException("The [script] parameter is not supported on virtual indices.");
        }
        // Each Elasticsearch range is converted once and kept, so later predicate and key building
        // reads only NumericRange bounds.
        for (RangeAggregator.Range range : builder.ranges()) {
            ranges.add(new NumericRange(range));
        }
        rangeBuilder = builder;
    }

    @Override
    RexNode createChildContext(BuilderContext builderContext) {
        return builderContext.fieldRef(rangeBuilder.field());
    }

    @Override
    RexNode bucketPredicate(ConnectorBucket bucket, BuilderContext builderContext) {
        // Only a RangeBucket carries the range needed to rebuild the predicate, so any other
        // bucket type is refused.
        if (!(bucket instanceof RangeBucket)) {
            throw new ElasticsearchException("Expected a ConnectorDateRangeBucket instance.");
        }
        RangeBucket rangeBucket = (RangeBucket) bucket;
        RexNode predicate = rangePredicate(rangeBucket.getRange(), builderContext);
        return builderContext.getNodeBuilder().and(predicate);
    }

    /**
     * Builds the half-open test from <= field < to, matching the Elasticsearch range semantics of
     * an inclusive from and an exclusive to. A null bound drops that side, so a range with both
     * bounds null yields a TRUE literal.
     */
    private RexNode rangePredicate(NumericRange range, BuilderContext builderContext) {
        RexNode fieldRex = builderContext.fieldRef(rangeBuilder.field());
        RelBuilder relBuilder = builderContext.getNodeBuilder();
        // Each side stays null when its bound is missing, and the checks below pick among both,
        // none or one.
        RexNode condFrom = null, condTo = null;
        if (range.getFrom() != null) {
            condFrom = relBuilder.call(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL, fieldRex,
                    builderContext.literal(range.getFrom()));
        }
        if (range.getTo() != null) {
            condTo = relBuilder.call(SqlStdOperatorTable.LESS_THAN, fieldRex,
                    builderContext.literal(range.getTo()));
        }
        if (condFrom != null && condTo != null) {
            return relBuilder.and(condFrom, condTo);
        }
        if (condFrom == null && condTo == null) {
            return relBuilder.literal(true);
        }
        // Exactly one side is set here, e.g. from 10 and no to gives just field >= 10.
        return (condFrom != null) ? condFrom : condTo;
    }

    @Override
    RelNode toRelNode(@Nullable Integer uid) {
        BuilderContext builderContext = createBuilderContext();
        NodeBuilder relBuilder = builderContext.getNodeBuilder();
        RangeAggregationBuilder rangeBuilder = this.rangeBuilder;
        List<RelBuilder.AggCall> metricCalls = new ArrayList<>();
        int counter = 0;
        // For each range, CASE returns 1 when the predicate holds and NULL otherwise, and COUNT
        // skips NULLs, so the count equals the number of matching rows. For field price with
        // ranges *-10 and 10-*, the columns are price_1 and price_2.
        for (NumericRange range : ranges) {
            counter++;
            List<RexNode> caseOperands = new ArrayList<>();
            RexNode caseExpression = rangePredicate(range, builderContext);
            caseOperands.add(caseExpression);
            caseOperands.add(builderContext.literal(1L));
            caseOperands.add(builderContext.literal(null));
            RexNode caseClause = relBuilder.call(SqlStdOperatorTable.CASE, caseOperands.toArray(new RexNode[0]));
            String alias = String.format("%s_%d", rangeBuilder.field(), counter);
            metricCalls.add(relBuilder.count(false, alias, caseClause));
            for (AggregationNode context : getSubContexts()) {
                // Each sub-aggregation metric gets the same predicate and counter, so its value
                // covers only this bucket's rows; fetchBuckets reads it back under
                // subAggName_counter.
                metricCalls.add(BuilderContext.createMetricCall(builderContext, context.getAggregationBuilder(), caseExpression, counter));
            }
        }
        // An empty group key makes the query return one row holding every range count and metric.
        relBuilder.aggregate(relBuilder.groupKey(), metricCalls.toArray(new RelBuilder.AggCall[0]));
        return relBuilder.build();
    }

    /**
     * With no group columns, column 1 is the first range's count. fetchBuckets picks the key
     * format from the range field's type instead.
     */
    @Override
    int getAggregationColumn(ResultSetProcessor resultSetProcessor) {
        return 1;
    }

    @Override
    ImmutableList<ConnectorBucket> fetchBuckets(int aggregationColumn, ResultSetProcessor resultSetProcessor) throws SQLException {
        ResultSet resultSet = resultSetProcessor.getResultSet();
        // The SQL type of the range field, not the values, decides how bucket keys are formatted.
        int aggJdbcType = createBuilderContext().fieldRef(rangeBuilder.field()).getType().getSqlTypeName().getJdbcOrdinal();
        List<ConnectorBucket> buckets = new ArrayList<>();
        String numFormat;
        switch (aggJdbcType) {
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                // Floating types keep one decimal: from 10 to 20 gives key 10.0-20.0 on a DOUBLE
                // field but 10-20 on an integer field.
                numFormat = "%.1f";
                break;
            default:
                numFormat = "%.0f";
        }
        int counter = 0;
        for (NumericRange range : ranges) {
            counter++;
            Map<String, InternalAggregation> subAggregations = new HashMap<>();
            Double from = range.getFrom();
            Double to = range.getTo();
            // Open bounds become infinities for the bucket's numeric limits, while the key text
            // shows them as *.
            Double safeFrom = from == null ? Double.NEGATIVE_INFINITY : from;
            Double safeTo = to == null ? Double.POSITIVE_INFINITY : to;
            String key;
            if (from != null && to != null) {
                // Locale.US keeps a dot as the decimal separator whatever the JVM default locale
                // is.
                key = String.format(Locale.US, numFormat + "-" + numFormat, from, to);
            } else if (from != null) {
                key = String.format(Locale.US, numFormat + "-*", from);
            } else if (to != null) {
                key = String.format(Locale.US, "*-" + numFormat, to);
            } else {
                key = "*-*";
            }

            for (AggregationNode subAggregation : getSubContexts()) {
                String subAggName = subAggregation.getAggregationBuilder().getName();
                // This must equal the alias built in toRelNode for the same counter, or getDouble
                // will not find the column.
                String subAggAlias = String.format("%s_%d", subAggName, counter);
                subAggregations.put(subAggName,
                        new SingleValueMetric(subAggName,
                                resultSet.getDouble(subAggAlias), subAggregation.getMetadata()));
            }
            String alias = String.format("%s_%d", rangeBuilder.field(), counter);
            // The count is read by its alias rather than through aggregationColumn.
            RangeBucket bucket = new RangeBucket(range, safeFrom, safeTo, key, resultSet.getLong(alias), subAggregations);
            buckets.add(bucket);
        }
        return ImmutableList.copyOf(buckets);
    }

    @Override
    AggregationResult buildResult(ImmutableList<ConnectorBucket> buckets) {
        AggregationResult aggregationResult = new AggregationResult();
        RangeAggregationResult aggResult = new RangeAggregationResult(
                rangeBuilder.getName(), buckets, rangeBuilder.keyed(), getMetadata());

        aggregationResult.addBuckets(buckets);
        aggregationResult.setAggregation(aggResult);
        return aggregationResult;
    }

    @Override
    AggregationResult executeAggregation(Logger logger, ResultSetProcessor sourceResultSetProcessor) throws SQLException {
        List<ConnectorBucket> buckets = new ArrayList<>();
        String sqlQuery = queryContext.generateSql(toRelNode(null), null, getCalciteContext().getSqlDialect());

        // Try-with-resources closes the result set, statement and connection in reverse order,
        // even when execution throws.
        try (Connection connection = queryContext.getConnection()) {
            try (Statement statement = queryContext.createStatement(connection)) {
                queryContext.execute(statement, sqlQuery);
                try (ResultSet resultSet = statement.getResultSet()) {
                    // The ungrouped query yields at most one row; if there is none, the result
                    // simply has no buckets.
                    if (resultSet.next()) {
                        ResultSetProcessor resultSetProcessor = sourceResultSetProcessor.createProcessor(resultSet);
                        int aggregationColumn = getAggregationColumn(resultSetProcessor);
                        buckets.addAll(fetchBuckets(aggregationColumn, resultSetProcessor));
                    }
                }
            }
        }

        return buildResult(ImmutableList.copyOf(buckets));
    }
}
