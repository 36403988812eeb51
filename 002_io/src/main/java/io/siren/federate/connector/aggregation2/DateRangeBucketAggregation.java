/*
 * Translates a date range aggregation over a virtual index into one SQL aggregate query with no
 * GROUP BY, then maps that query's single result row back into date range buckets. The constructor
 * checks the request and fixes the time zone and output format. buildRelNode emits, for each
 * range, a conditional count and the sub-aggregation calls, all named with the range's 1-based
 * position. fetchBuckets reads those columns back by the same names in the same order, so the two
 * loops over dateRanges must stay in step. queryParent runs the query and hands the buckets to
 * buildResult.
 */
package io.siren.federate.connector.aggregation2;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.aggregation.Bucket;
import io.siren.federate.connector.aggregation.DateRange;
import io.siren.federate.connector.aggregation.DateRangeBucket;
import io.siren.federate.connector.jdbc.aggregation.result.DateRangeResult;
import io.siren.federate.connector.jdbc.aggregation.result.MetricValue;
import io.siren.federate.connector.jdbc.JdbcQueryContext;
import io.siren.federate.connector.jdbc.JoinConditions;
import io.siren.federate.connector.jdbc.ResultSetProcessor;
import io.siren.federate.connector.jdbc.SimplifyingRelBuilder;
import io.siren.federate.connector.jdbc.SirenConstants;
import io.siren.federate.connector.jdbc.VirtualIndexContext;
import io.siren.federate.connector.virtualindex2.VirtualIndex;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.metrics.AvgAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MinAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.range.DateRangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregator;

class DateRangeBucketAggregation extends AggregationContext {

    private final DateRangeAggregationBuilder dateRangeBuilder;
    /**
     * Ranges in request order. This order gives each range its position suffix in column aliases,
     * both when the query is built and when its row is read.
     */
    private final List<DateRange> dateRanges = new ArrayList<>();
    /**
     * Time zone text passed to the literal builder when bounds become SQL literals; null when the
     * request has no time zone.
     */
    private final String timeZoneId;
    /**
     * Zone used in fetchBuckets to turn bounds into epoch millis and display strings; UTC when the
     * request gives none.
     */
    private final ZoneId zoneId;
    private final DateTimeFormatter dateFormatter;

    DateRangeBucketAggregation(JdbcQueryContext queryContext, JoinConditions filterContext,
            VirtualIndex index, DateRangeAggregationBuilder builder, AggregationContext parent) {
        super(queryContext, filterContext, index, builder, parent);
        final List<RangeAggregator.Range> builderRanges = builder.ranges();

        // A date range aggregation with no ranges would produce no count columns, so it is
        // rejected up front, with the aggregation's name in the message.
        if (builderRanges.size() == 0) {
            throw new ElasticsearchParseException("ranges not set on aggregation {}.", builder.getName());
        }

        if (builder.script() != null) {
            throw new ElasticsearchParseException("The [script] parameter is not supported on virtual indices.");
        }

        // The pattern is compiled here only so that a bad format fails early with a parse error;
        // the formatter that is kept is built further down.
        if (builder.format() != null) {
            try {
                DateTimeFormatter.ofPattern(builder.format());
            } catch (Throwable e) {
                throw new ElasticsearchParseException("Invalid [format] parameter.", e);
            }
        }

        if (builder.missing() != null) {
            throw new ElasticsearchParseException("The [missing] parameter is not supported on virtual indices.");
        }

        this.timeZoneId = builder.timeZone() == null ? null : builder.timeZone().toString();

        for (RangeAggregator.Range range : builder.ranges()) {
            this.dateRanges.add(new DateRange(range));
        }

        // An absent or empty format falls back to the pattern yyyy-MM-dd, so a bound at midnight
        // on 1 January 2020 is shown as 2020-01-01.
        String dateFormatString = builder.format();

        if (StringUtils.isEmpty(dateFormatString)) {
            dateFormatString = "yyyy-MM-dd";
        }

        dateFormatter = DateTimeFormatter.ofPattern(dateFormatString);

        if (builder.timeZone() != null) {
            zoneId = ZoneId.of(builder.timeZone().getId());
        } else {
            zoneId = SirenConstants.UTC_ZONE;
        }

        this.dateRangeBuilder = builder;
    }

    /**
     * Builds the SQL condition for one range, with an inclusive lower bound and an exclusive upper
     * bound, as in field >= from AND field < to. Bounds are parsed as a strict date or as epoch
     * millis in the request's time zone. A range with only one bound yields just that comparison,
     * and a range with neither bound fails with a parse error.
     */
    private RexNode rangeFilter(DateRange dateRange, VirtualIndexContext builderContext) {

        final RexNode fieldRex = builderContext.field(dateRangeBuilder.field());
        RexNode fromRex;

        if (dateRange.getFrom() == null) {
            fromRex = null;
        } else {
            fromRex = builderContext.buildLiteral(fieldRex, dateRange.getFrom(),
                    "strict_date||epoch_millis", false, this.timeZoneId);
        }

        RexNode toRex;

        if (dateRange.getTo() == null) {
            toRex = null;
        } else {
            toRex = builderContext.buildLiteral(fieldRex, dateRange.getTo(), "strict_date||epoch_millis", false, this.timeZoneId);
        }

        RexNode lowerNode;

        if (dateRange.getFrom() != null) {
            lowerNode = builderContext.getRelBuilder().call(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL, fieldRex, fromRex);
        } else {
            lowerNode = null;
        }

        RexNode upperNode;

        if (dateRange.getTo() != null) {
            upperNode = builderContext.getRelBuilder().call(SqlStdOperatorTable.LESS_THAN, fieldRex, toRex);
        } else {
            upperNode = null;
        }

        // should have at least one of lower or upper bound defined
        if (lowerNode != null && upperNode != null) {
            return builderContext.getRelBuilder().and(lowerNode, upperNode);
        } else {
            if (lowerNode != null) {
                return lowerNode;
            }
            if (upperNode != null) {
                return upperNode;
            }
        }

        // Reached only when both bounds are null, because each non-null bound produces a
        // comparison above.
        throw new ElasticsearchParseException("Invalid range filter specified for field {}", this.dateRangeBuilder.field());
    }

    /**
     * The expression this aggregation works on is simply the date field itself.
     */
    @Override
    RexNode toRexNode(VirtualIndexContext builderContext) {
        return builderContext.field(this.dateRangeBuilder.field());
    }

    /**
     * Rebuilds the condition for an already fetched bucket from the range it stores, for use when
     * filtering on that bucket. Any other bucket type is rejected.
     */
    @Override
    RexNode bucketCondition(Bucket bucket, VirtualIndexContext builderContext) {

        // now build the filter
        if (!(bucket instanceof DateRangeBucket)) {
            throw new ElasticsearchException("Expected a ConnectorDateRangeBucket instance.");
        }

        DateRangeBucket rangeBucket = (DateRangeBucket) bucket;

        RexNode predicate = rangeFilter(rangeBucket.getDateRange(), builderContext);
        return builderContext.getRelBuilder().and(predicate);
    }

    /**
     * Builds one aggregate over the whole input. For range N it adds COUNT(CASE WHEN condition
     * THEN 1 ELSE NULL END) named <field>_N, which counts only matching rows because COUNT skips
     * nulls. With field ts and two ranges, the columns are ts_1 and ts_2, each followed by that
     * range's sub-aggregation calls built from the same condition and position.
     */
    @Override
    RelNode buildRelNode(@Nullable Integer uid) {
        final VirtualIndexContext builderContext = newRelContext();
        final SimplifyingRelBuilder relBuilder = builderContext.getRelBuilder();

        DateRangeAggregationBuilder dateRangeBuilder = this.dateRangeBuilder;

        List<RelBuilder.AggCall> metricCalls = new ArrayList<>();

        int counter = 0;
        for (DateRange range : this.dateRanges) {

            // The counter is incremented before use, so positions start at 1.
            counter += 1;

            List<RexNode> caseOperands = new ArrayList<>();

            RexNode caseExpression = rangeFilter(range, builderContext);
            caseOperands.add(caseExpression);
            caseOperands.add(builderContext.literal(1L));
            caseOperands.add(builderContext.literal((Object) null));

            final RexNode caseClause =
                    relBuilder.call(SqlStdOperatorTable.CASE,
                            caseOperands.toArray(new RexNode[0]));

            final String alias = String.format("%s_%d", dateRangeBuilder.field(), counter);
            metricCalls.add(relBuilder.count(false, alias, caseClause));

            // Add sub buckets
            for (AggregationContext context : getSubContexts()) {
                metricCalls.add(VirtualIndexContext.buildCaseAggCall(builderContext, context.getAggregationBuilder(),
                        caseExpression, counter));
            }
        }

        // An empty group key makes the query return a single row that holds every count and
        // sub-aggregation column.
        relBuilder.aggregate(relBuilder.groupKey(), metricCalls.toArray(new RelBuilder.AggCall[0]));

        return relBuilder.build();
    }

    /**
     * This query has no grouping column, so -1 is returned; fetchBuckets reads its columns by
     * alias instead.
     */
    @Override
    int getAggregationColumn(ResultSetProcessor resultSetProcessor) {
        return -1;
    }

    /**
     * Reads buckets from the current row of the result set, one per range in request order. Each
     * bound is parsed again into epoch millis in zoneId and formatted with the configured pattern
     * to give the bucket's from and to strings and its key.
     */
    @Override
    ImmutableList<Bucket> fetchBuckets(int aggregationColumn, ResultSetProcessor sourceResultSetProcessor) throws SQLException {

        List<Bucket> buckets = new ArrayList<>();
        final ResultSet resultSet = sourceResultSetProcessor.getResultSet();

        int counter = 0;
        for (DateRange dateRange : this.dateRanges) {
            counter += 1;

            Map<String, InternalAggregation> subAggregations = new HashMap<>();

            Long fromMillis = null;
            Long toMillis = null;

            String fromAsString = null;
            String toAsString = null;

            if (dateRange.getFrom() != null) {
                fromMillis = VirtualIndexContext.parseTimestamp(dateRange.getFrom(), "strict_date||epoch_millis", false, this.zoneId.getId());
                fromAsString = Instant.ofEpochMilli(fromMillis).atZone(this.zoneId).format(this.dateFormatter);
            }
            if (dateRange.getTo() != null) {
                toMillis = VirtualIndexContext.parseTimestamp(dateRange.getTo(), "strict_date||epoch_millis", false, this.zoneId.getId());
                toAsString = Instant.ofEpochMilli(toMillis).atZone(this.zoneId).format(this.dateFormatter);
            }

            final String key;

            // With the default pattern, from 2020-01-01 and to 2020-02-01 give the key
            // 2020-01-01-2020-02-01. A missing bound appears as *, as in 2020-01-01-*.
            if (dateRange.getFrom() != null && dateRange.getTo() != null) {
                key = String.format("%s-%s", fromAsString, toAsString);
            } else if (dateRange.getFrom() != null) {
                key = String.format("%s-*", fromAsString);
            } else {
                // This branch covers ranges with only an upper bound. A range with neither bound
                // never gets here from queryParent, because building the query has already failed
                // in rangeFilter.
                key = String.format("*-%s", toAsString);
            }

            for (AggregationContext subAggregation : getSubContexts()) {
                String subAggName = subAggregation.getAggregationBuilder().getName();
                // Sub-aggregation columns are read as "<name>_<N>" with the same counter as the
                // query. A SQL NULL from min, max or avg is read as NaN, meaning no value.
                String subAggAlias = String.format("%s_%d", subAggName, counter);

                double subAggValue = resultSet.getDouble(subAggAlias);
                if (resultSet.wasNull() && (subAggregation.getAggregationBuilder() instanceof MinAggregationBuilder
                        || subAggregation.getAggregationBuilder() instanceof MaxAggregationBuilder
                        || subAggregation.getAggregationBuilder() instanceof AvgAggregationBuilder)) {
                    subAggValue = Double.NaN;
                }

                subAggregations.put(subAggName, new MetricValue(subAggName, subAggValue,
                        subAggregation.getMetadata()));
            }

            // Same <field>_N alias as the count built in buildRelNode; the count is read as a
            // long.
            final String alias = String.format("%s_%d", this.dateRangeBuilder.field(), counter);

            buckets.add(new DateRangeBucket(dateRange, fromMillis, toMillis, fromAsString, toAsString, key, resultSet.getLong(alias),
                    subAggregations));
        }

        return ImmutableList.copyOf(buckets);
    }

    /**
     * Wraps the buckets in a date range result that carries the aggregation name, its keyed flag
     * and its metadata, and also keeps the raw buckets on the result.
     */
    @Override
    AggregationResult buildResult(ImmutableList<Bucket> buckets) {

        AggregationResult aggregationResult = new AggregationResult();

        DateRangeResult aggResult =
                new DateRangeResult(this.dateRangeBuilder.getName(), buckets, this.dateRangeBuilder.keyed(), getMetadata());

        aggregationResult.addBuckets(buckets);
        aggregationResult.setResult(aggResult);

        return aggregationResult;
    }

    /**
     * Builds and runs the SQL on a connection and statement that are closed on exit, then reads
     * buckets from the first row only. If the result set has no row, the result holds no buckets
     * and no error is raised.
     */
    @Override
    AggregationResult queryParent(Logger logger, ResultSetProcessor sourceResultSetProcessor) throws SQLException {

        List<Bucket> buckets = new ArrayList<>();

        final String sqlQuery = this.queryContext.toSqlString(this.buildRelNode(null), null, getVirtualIndex().getSqlDialect());

        try (Connection connection = this.queryContext.openConnection();
                Statement statement = this.queryContext.createStatement(connection)) {
            this.queryContext.executeStatement(statement, sqlQuery);
            try (ResultSet resultSet = statement.getResultSet()) {
                ResultSetProcessor resultSetProcessor = sourceResultSetProcessor.process(resultSet);

                int aggregationColumn = getAggregationColumn(resultSetProcessor);

                if (resultSet.next()) {
                    buckets.addAll(fetchBuckets(aggregationColumn, resultSetProcessor));
                }
            }
        }

        return buildResult(ImmutableList.copyOf(buckets));
    }
}
