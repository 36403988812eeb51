/*
 * Runs an Elasticsearch date histogram over a virtual index as SQL. The constructor rejects
 * options that cannot be mapped. executeAggregation then runs a MIN/MAX query on the date field
 * and walks rounding boundaries from the minimum to fill the shared ranges list. Next it runs a
 * second query built by toRelNode and reads the rows back through fetchBuckets, and buildResult
 * wraps the buckets. toRelNode, fetchBuckets and bucketPredicate all depend on ranges being filled
 * first. The multi-query flag picks between two query shapes: a single row of conditional counts,
 * or a UNION ALL of one filtered aggregate per range.
 */
package io.siren.federate.connector.aggregation.tree;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.LongRange;
import io.siren.federate.connector.common.BuilderContext;
import io.siren.federate.connector.common.Defaults;
import io.siren.federate.connector.common.NodeBuilder;
import io.siren.federate.connector.common.PredicateSet;
import io.siren.federate.connector.common.QueryContext;
import io.siren.federate.connector.common.ResultSetProcessor;
import io.siren.federate.connector.aggregation.ConnectorBucket;
import io.siren.federate.connector.aggregation.DateHistogramRangeBucket;
import io.siren.federate.connector.aggregation.DateHistogramResult;
import io.siren.federate.connector.aggregation.SingleValueMetric;
import io.siren.federate.connector.index2.Index2;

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
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.rounding.DateTimeUnit;
import org.elasticsearch.common.Rounding;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.joda.time.DateTimeZone;

/**
 * In the shown code ranges is only appended to, never cleared, so each executeAggregation call
 * adds its windows after any already present.
 */
class DateHistogramAggregation extends AggregationNode {

    /**
     * Output column that holds the 1-based position of a range in ranges for each union branch in
     * multi-query mode; fetchBuckets maps a row back through ranges.get(uid - 1).
     */
    private final static String UID_COLUMN2 = "_siren_uid_r_";

    private final DateHistogramAggregationBuilder dateHistogram;
    /**
     * Half-open millisecond windows [from, to) in ascending order, built by executeAggregation; a
     * window's position plus one is the counter k used in column aliases and as the uid.
     */
    private final List<LongRange<Long, Long>> ranges = new ArrayList<>();
    /**
     * Taken from the request's time zone, otherwise Defaults.DEFAULT_ZONE; it drives both
     * toZoneMillis and the rounding in executeAggregation.
     */
    private final ZoneId zoneId;
    private final DateHistogramInterval interval;

    /**
     * Each unsupported option throws a parse exception here, so the request fails before any SQL
     * is generated or run.
     */
    DateHistogramAggregation(QueryContext queryContext, PredicateSet filterContext, Index2 index, DateHistogramAggregationBuilder dateHistogramAggregationBuilder, AggregationNode parent) {
        super(queryContext, filterContext, index, dateHistogramAggregationBuilder, parent);

        this.interval = dateHistogramAggregationBuilder.dateHistogramInterval();

        if (interval == null) {
            throw new ElasticsearchParseException("interval not set on aggregation {}.", dateHistogramAggregationBuilder.getName());
        }

        if (dateHistogramAggregationBuilder.script() != null) {
            throw new ElasticsearchParseException("The [script] parameter is not supported on virtual indices.");
        }

        if (dateHistogramAggregationBuilder.offset() != 0) {
            throw new ElasticsearchParseException("The [offset] parameter is not supported on virtual indices.");

        }

        if (dateHistogramAggregationBuilder.missing() != null) {
            throw new ElasticsearchParseException("The [missing] parameter is not supported on virtual indices.");
        }

        if (dateHistogramAggregationBuilder.keyed()) {
            throw new ElasticsearchParseException("The [keyed] parameter is not supported on virtual indices.");
        }

        // The pattern is only parsed to check it; the formatter is discarded, and buildResult
        // later passes the raw string on.
        if (!StringUtils.isEmpty(dateHistogramAggregationBuilder.format())) {
            try {
                DateTimeFormatter.ofPattern(dateHistogramAggregationBuilder.format());
            } catch (Throwable t) {
                throw new ElasticsearchParseException("Invalid [format] parameter.", t);
            }
        }

        if (dateHistogramAggregationBuilder.timeZone() != null) {
            // The Joda zone is carried over by its id string; ZoneId.of throws if java.time does
            // not recognise that id.
            this.zoneId = ZoneId.of(dateHistogramAggregationBuilder.timeZone().getID());
        } else {
            this.zoneId = Defaults.DEFAULT_ZONE;
        }

        this.dateHistogram = dateHistogramAggregationBuilder;
    }

    /**
     * Round-trips the instant through the local date-time in zoneId. atZone on a LocalDateTime
     * takes the earlier offset in an overlap, so inside a repeated daylight-saving hour the result
     * can move by the overlap length; otherwise the value comes back unchanged.
     */
    private Long toZoneMillis(Long v) {
        return Instant.ofEpochMilli(v).atZone(zoneId).toLocalDateTime().atZone(zoneId).toInstant().toEpochMilli();
    }

    /**
     * Builds field >= from AND field < to, so adjacent windows sharing a boundary never both count
     * a value: with [1000, 2000) and [2000, 3000), the value 2000 falls only in the second.
     */
    private RexNode rangePredicate(LongRange<Long, Long> range, BuilderContext builderContext) {
        RexNode inputRef = builderContext.getField(dateHistogram.field());

        RexNode literalFrom = builderContext.createLiteral(inputRef, range.getFrom(), null, false, null);
        RexNode literalTo = builderContext.createLiteral(inputRef, range.getTo(), null, false, null);

        RexNode lower = builderContext.getNodeBuilder().call(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL, inputRef, literalFrom);
        RexNode upper = builderContext.getNodeBuilder().call(SqlStdOperatorTable.LESS_THAN, inputRef, literalTo);

        return builderContext.getNodeBuilder().and(lower, upper);
    }

    /**
     * Child aggregations are built against the histogram's own date field.
     */
    @Override
    RexNode createChildContext(BuilderContext builderContext) {
        return builderContext.getField(dateHistogram.field());
    }

    /**
     * Used to restrict a child aggregation to one bucket's window; any other bucket type is
     * rejected, because only DateHistogramRangeBucket carries a range.
     */
    @Override
    RexNode bucketPredicate(ConnectorBucket bucket, BuilderContext builderContext) {
        if (bucket instanceof DateHistogramRangeBucket) {
            DateHistogramRangeBucket rangeBucket = (DateHistogramRangeBucket) bucket;
            RexNode bucketPredicate = rangePredicate(rangeBucket.getRange(), builderContext);
            return builderContext.getNodeBuilder().and(bucketPredicate);
        } else {
            throw new ElasticsearchException("Expected a DateHistogramRangeBucket instance.");
        }
    }

    /**
     * Both shapes visit ranges in order with the same counter sequence, which fetchBuckets relies
     * on to find columns and map uids back to ranges.
     */
    @Override
    RelNode toRelNode(@Nullable Integer outerUid) {
        BuilderContext builderContext = createBuilderContext();
        NodeBuilder relBuilder = builderContext.getNodeBuilder();

        if (!queryContext.isMultiQuery()) {
            // Single-query shape: one row whose columns are per-range counts and per-range
            // sub-metrics.
            int counter = 0;
            List<RelBuilder.AggCall> calls = new ArrayList<>();

            for (LongRange<Long, Long> range : ranges) {
                counter++;

                List<RexNode> operands = new ArrayList<>();

                RexNode rangeClause = rangePredicate(range, builderContext);

                operands.add(rangeClause);
                operands.add(builderContext.literal(1L));
                operands.add(builderContext.literal(null));

                // CASE WHEN pred THEN 1 ELSE NULL; COUNT skips nulls, so it counts only rows
                // inside the window. For field ts, the third range becomes column ts_3.
                RexNode caseClause = relBuilder.call(SqlStdOperatorTable.CASE, operands.toArray(new RexNode[0]));
                String alias = String.format("%s_%d", dateHistogram.field(), counter);
                calls.add(relBuilder.count(false, alias, caseClause));

                // generate a sub-metric per each range
                for (AggregationNode subContext : this.getSubContexts()) {
                    // The range clause and counter are passed so each sub-metric is limited to
                    // this window and gets a per-range column.
                    calls.add(BuilderContext.createSubMetric(builderContext, subContext.getAggregationBuilder(), rangeClause, counter));
                }
            }

            // An empty group key makes the whole table one group, so the query returns exactly one
            // row.
            relBuilder.aggregate(relBuilder.groupKey(), calls.toArray(new RelBuilder.AggCall[0]));

            return relBuilder.build();
        } else {
            // Multi-query shape: one filtered aggregate per range, combined with UNION ALL.
            int counter = 0;

            List<RelNode> unionList = new ArrayList<>();

            for (LongRange<Long, Long> range : ranges) {
                counter++;

                PredicateSet rangePredicateSet = new PredicateSet();
                rangePredicateSet.addPredicate(rangePredicate(range, builderContext));

                // create new builder context from predicate context
                BuilderContext rangeBuilderContext = createFilteredBuilderContext(rangePredicateSet);
                NodeBuilder rangeBuilder = rangeBuilderContext.getNodeBuilder();

                List<RelBuilder.AggCall> calls = new ArrayList<>();
                calls.add(rangeBuilder.count(false, dateHistogram.getName()));

                // generate a sub-metric per each range
                this.getSubContexts().forEach(p -> calls.add(BuilderContext.createSubMetric(rangeBuilderContext, p.getAggregationBuilder())));

                // Add an outer uid literal column
                calls.add(builderContext.getNodeBuilder().max(UID_COLUMN2, builderContext.literal(counter)));

                // With no group key each branch yields one row even when its window is empty:
                // count 0 and a NULL uid from MAX over no rows.
                rangeBuilder.aggregate(rangeBuilder.groupKey(), calls.toArray(new RelBuilder.AggCall[0]));

                unionList.add(rangeBuilder.build());
            }

            unionList.forEach(relBuilder::push);

            // UNION ALL of exactly counter inputs; counter equals ranges.size(), matching the
            // number of branches pushed just before.
            relBuilder.union(true, counter);

            return relBuilder.build();
        }
    }

    @Override
    int getAggregationColumn(ResultSetProcessor resultSetProcessor) {
        // Columns are found by name in fetchBuckets, which ignores this value, so there is no
        // single aggregation column to report.
        return -1;
    }

    @Override
    ImmutableList<ConnectorBucket> fetchBuckets(int aggregationColumn, ResultSetProcessor resultSetProcessor) throws SQLException {

        List<ConnectorBucket> buckets = new ArrayList<ConnectorBucket>();

        ResultSet resultSet = resultSetProcessor.getResultSet();

        // Union branches can arrive in any order, so a TreeMap keyed by uid restores the order of
        // ranges.
        if (queryContext.isMultiQuery()) {
            SortedMap<Integer, ConnectorBucket> bucketMap = new TreeMap<>();

            while (resultSet.next()) {
                Map<String, InternalAggregation> subMetrics = new HashMap<>();

                String column = dateHistogram.getName();
                Integer uid = resultSet.getInt(UID_COLUMN2);
                Long docCount = resultSet.getLong(column);

                // This check must come before the uid is used: an empty branch has a NULL uid,
                // which getInt reads as 0, and ranges.get(uid - 1) would then fail.
                if (docCount == 0) {
                    continue;
                }

                // populate submetrics
                for (AggregationNode subContext : this.getSubContexts()) {

                    String name = subContext.getAggregationBuilder().getName();

                    // In multi-query mode each sub-metric column is named after the
                    // sub-aggregation itself, since each row covers only one range.
                    subMetrics.put(name, new SingleValueMetric(name, resultSet.getDouble(name), subContext.getMetadata()));
                }

                // The bucket key is the window start; empty windows were skipped above, so the
                // histogram contains only non-empty buckets.
                DateHistogramRangeBucket bucket = new DateHistogramRangeBucket(ranges.get(uid - 1), ranges.get(uid - 1).getFrom(), resultSet.getLong(column), subMetrics);

                bucketMap.put(uid, bucket);
            }

            // put all buckets ordered by uid
            buckets.addAll(bucketMap.values());
        } else {

            // The single-query shape always yields one row, so a single next() positions the
            // cursor on it.
            resultSet.next();

            int counter = 0;
            for (LongRange<Long, Long> range : ranges) {
                counter++;

                Map<String, InternalAggregation> subMetrics = new HashMap<>();

                // Must match the alias format and counter in toRelNode, e.g. ts_1, ts_2 for the
                // first two ranges.
                String column = String.format("%s_%d", dateHistogram.field(), counter);
                Long docCount = resultSet.getLong(column);

                if (docCount == 0) {
                    continue;
                }

                // populate submetrics
                for (AggregationNode subContext : this.getSubContexts()) {

                    String name = subContext.getAggregationBuilder().getName();

                    // Looked up as name_k, so this format has to match the alias createSubMetric
                    // produces when given counter k.
                    String subMetricColumn = String.format("%s_%d", name, counter);
                    subMetrics.put(name, new SingleValueMetric(name, resultSet.getDouble(subMetricColumn), subContext.getMetadata()));
                }

                DateHistogramRangeBucket bucket = new DateHistogramRangeBucket(range, range.getFrom(), resultSet.getLong(column), subMetrics);

                buckets.add(bucket);
            }
        }

        return ImmutableList.copyOf(buckets);
    }

    @Override
    AggregationResult buildResult(ImmutableList<ConnectorBucket> buckets) {
        AggregationResult aggregationResult = new AggregationResult();

        DateHistogramAggregationBuilder builder = dateHistogram;

        String format = builder.format();

        if (StringUtils.isEmpty(format)) {
            // Default output format: ISO-8601 with milliseconds and an offset, e.g.
            // 2020-01-01T00:00:00.000Z in UTC.
            format = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
        }

        String timeZoneId = Defaults.DEFAULT_ZONE.getId();

        // Without an explicit time zone, the default zone is used.
        if (builder.timeZone() != null) {
            timeZoneId = builder.timeZone().getID();
        }

        DateHistogramResult aggregation = new DateHistogramResult(aggregationBuilder.getName(), buckets, format, timeZoneId, getMetadata());

        aggregationResult.addBuckets(buckets);
        aggregationResult.setAggregation(aggregation);

        return aggregationResult;
    }

    @Override
    AggregationResult executeAggregation(Logger logger, ResultSetProcessor resultSetProcessor) throws SQLException {
        // First query: MIN and MAX of the date field with no group key, giving the span to cover
        // with windows.
        BuilderContext builderContext = createBuilderContext();
        NodeBuilder relBuilder = builderContext.getNodeBuilder();
        RexNode inputRef = builderContext.getField(dateHistogram.field());

        List<ConnectorBucket> buckets = new ArrayList<>();

        // Min and Max bounds aggregation

        RelNode rel = relBuilder.aggregate(relBuilder.groupKey(),
                relBuilder.aggregateCall(SqlStdOperatorTable.MIN, false, null, "min", inputRef),
                relBuilder.aggregateCall(SqlStdOperatorTable.MAX, false, null, "max", inputRef)
        ).build();

        String query = queryContext.toSql(rel, RelFieldCollation.NullDirection.UNSPECIFIED, getIndex().getName());

        logger.debug("Created bounds query: {}", query);

        try (Connection connection = queryContext.getConnection();
             Statement statement = queryContext.createStatement(connection)) {
            queryContext.executeQuery(statement, query);

            try (ResultSet rs = statement.getResultSet()) {
                ResultSetProcessor rsp = resultSetProcessor.wrap(rs);
                // A grouping-free aggregate always returns one row; both values NULL means the
                // field has no non-null values.
                rs.next();

                Instant min = rsp.getInstant(1);
                Instant max = rsp.getInstant(2);

                // in case we don't have values, avoid generating single query, return an empty aggregation.
                if (min == null && max == null) {
                    return this.buildResult(ImmutableList.copyOf(buckets));
                } else if (min == null || max == null) {
                    throw new ElasticsearchException("Could not fetch bounds for date histogram aggregation.");
                }

                // The minimum goes through toZoneMillis; the maximum is capped at the query
                // context's upper bound so no window starts past it.
                long minValue = toZoneMillis(min.toEpochMilli());
                long maxValue = Math.min(max.toEpochMilli(), queryContext.getUpperBound());

                String intervalString = interval.toString();

                // check if we have a calendar interval

                DateTimeUnit dateTimeUnit = DateHistogramAggregationBuilder.DATE_FIELD_UNITS.getOrDefault(intervalString, null);

                Rounding.Builder roundingBuilder;

                if (dateTimeUnit != null) {
                    roundingBuilder = Rounding.builder(dateTimeUnit);
                } else {
                    TimeValue timeValue = TimeValue.parseTimeValue(intervalString, null, "connector.interval");
                    roundingBuilder = Rounding.builder(timeValue);
                }

                Rounding rounding = roundingBuilder
                        .timeZone(DateTimeZone.forID(zoneId.getId()))
                        .build();

                // Generate time windows for the date histogram rounded to the actual values.

                long startValue = rounding.round(minValue);
                // The start is the minimum rounded down to an interval boundary and the end is the
                // next boundary. With a 1h interval in UTC and a minimum of 10:20, the first
                // window is [10:00, 11:00).
                long endValue = rounding.nextRoundingValue(startValue);

                Integer maxRanges = queryContext.getMaxBucketQueries();

                // Adds windows until one starts past maxValue. With a maximum of 12:05 this adds
                // [10,11), [11,12) and [12,13), then stops once the start reaches 13:00. A window
                // reaching the upper bound is truncated to it and ends the loop.
                while (true) {

                    if (endValue > queryContext.getUpperBound()) {
                        endValue = queryContext.getUpperBound();
                    }

                    ranges.add(new LongRange<>(startValue, endValue));

                    if (endValue == queryContext.getUpperBound()) {
                        break;
                    }

                    // fail fast in case the rounding interval is too small, do not spend futile resources
                    // in just choosing the wrong bucket.

                    if (ranges.size() > maxRanges) {
                        throw new ElasticsearchException("The interval {} would generate more than {} buckets, please specify a larger interval.", intervalString, maxRanges);
                    }

                    startValue = endValue;
                    endValue = rounding.nextRoundingValue(startValue);

                    if (startValue > maxValue) {
                        break;
                    }
                }
            }
        }

        // Second query, built from the ranges just collected; the single-query or union shape
        // depends on the query context.
        query = queryContext.toSql(toRelNode(null), RelFieldCollation.NullDirection.UNSPECIFIED, getIndex().getName());

        logger.debug("Created sub aggregation query: {}", query);

        if (ranges.size() > 0) {
            try (Connection connection = queryContext.getConnection();
                 Statement statement = queryContext.createStatement(connection)) {

                queryContext.executeQuery(statement, query);

                try (ResultSet rs = statement.getResultSet()) {
                    ResultSetProcessor rsp = resultSetProcessor.wrap(rs);

                    // getAggregationColumn returns -1 here; the value is passed through unchanged
                    // to fetchBuckets, which finds its columns by name.
                    int aggregationColumn = getAggregationColumn(rsp);
                    buckets.addAll(fetchBuckets(aggregationColumn, rsp));
                }
            }
        }

        return this.buildResult(ImmutableList.copyOf(buckets));
    }
}
