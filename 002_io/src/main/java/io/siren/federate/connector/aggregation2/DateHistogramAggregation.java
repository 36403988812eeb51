/*
 * Builds a date histogram over a virtual index by running SQL through Calcite instead of reading
 * buckets natively. queryParent first queries the MIN and MAX of the date field, splits that span
 * into consecutive rounded intervals and stores them in the shared ranges list. buildRelNode then
 * turns each range into either one conditional count column or one branch of a UNION ALL,
 * depending on the feature flag. fetchBuckets maps the result rows back onto those ranges by
 * position, and buildResult wraps the buckets with a key format and time zone. ranges must be
 * filled before buildRelNode or fetchBuckets runs, and each call to queryParent appends to it.
 */
package io.siren.federate.connector.aggregation2;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.Pair;
import io.siren.federate.connector.virtualindex2.VirtualIndex;
import io.siren.federate.connector.jdbc.JoinConditions;
import io.siren.federate.connector.jdbc.JdbcQueryContext;
import io.siren.federate.connector.jdbc.ResultSetProcessor;
import io.siren.federate.connector.jdbc.SimplifyingRelBuilder;
import io.siren.federate.connector.jdbc.SirenConstants;
import io.siren.federate.connector.jdbc.VirtualIndexContext;
import io.siren.federate.connector.aggregation.Bucket;
import io.siren.federate.connector.aggregation.DateHistogramRangeBucket;
import io.siren.federate.connector.jdbc.aggregation.result.BucketAggregationResult;
import io.siren.federate.connector.jdbc.aggregation.result.MetricValue;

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
import org.apache.calcite.tools.RelBuilder.AggCall;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.Rounding;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;

/**
 * Settings that cannot be turned into SQL range predicates are rejected up front in the
 * constructor, so later stages can assume a plain field, zero offset and unkeyed output.
 */
class DateHistogramAggregation extends AggregationContext {
    private final ZoneId zone;
    private final DateHistogramAggregationBuilder dateHistogram;
    private final DateHistogramInterval interval;
    private static final String UID_COLUMN2 = "_siren_uid_r_";
    /**
     * Half-open [first, second) epoch-millisecond intervals, in bucket order; the 1-based position
     * of a range doubles as its counter and uid in the SQL aliases.
     */
    private final List<Pair<Long, Long>> ranges = new ArrayList<>();

    DateHistogramAggregation(JdbcQueryContext queryContext, JoinConditions filterContext,
                             VirtualIndex index, DateHistogramAggregationBuilder builder,
                             AggregationContext parent) {
        super(queryContext, filterContext, index, builder, parent);
        this.interval = builder.dateHistogramInterval();
        if (interval == null) {
            throw new ElasticsearchParseException("interval not set on aggregation {}.", builder.getName());
        }
        if (builder.script() != null) {
            throw new ElasticsearchParseException("The [script] parameter is not supported on virtual indices.");
        }
        if (builder.offset() != 0) {
            throw new ElasticsearchParseException("The [offset] parameter is not supported on virtual indices.");
        }
        if (builder.missing() != null) {
            throw new ElasticsearchParseException("The [missing] parameter is not supported on virtual indices.");
        }
        if (builder.keyed()) {
            throw new ElasticsearchParseException("The [keyed] parameter is not supported on virtual indices.");
        }
        // The format is only test-compiled here so that a bad pattern fails at parse time rather
        // than when the keys are rendered; the pattern itself is used later in buildResult.
        if (!StringUtils.isEmpty(builder.format())) {
            try {
                DateTimeFormatter.ofPattern(builder.format());
            } catch (Throwable t) {
                throw new ElasticsearchParseException("Invalid [format] parameter.", t);
            }
        }
        // The zone drives the rounding in queryParent and the local-time conversion in alignToDay;
        // UTC is used when the request gives none.
        if (builder.timeZone() != null) {
            zone = ZoneId.of(builder.timeZone().getId());
        } else {
            zone = SirenConstants.UTC_ZONE;
        }
        this.dateHistogram = builder;
    }

    /**
     * Converts the epoch millis to a local date-time in zone and back to epoch millis in the same
     * zone.
     */
    private Long alignToDay(Long timestamp) {
        return Instant.ofEpochMilli(timestamp).atZone(zone).toLocalDateTime().atZone(zone).
                toInstant().toEpochMilli();
    }

    /**
     * Builds field >= first AND field < second, so a timestamp equal to one range's end falls only
     * in the next range. Example: with ranges [0, 86400000) and [86400000, 172800000), a value of
     * 86400000 matches the second only.
     */
    private RexNode rangePredicate(Pair<Long, Long> dateRange, VirtualIndexContext builderContext) {
        RexNode field = builderContext.field(dateHistogram.field());
        RexNode from = builderContext.buildLiteral(field, dateRange.first(), null, false, null);
        RexNode to = builderContext.buildLiteral(field, dateRange.second(), null, false, null);
        RexNode leftCondition = builderContext.getRelBuilder().call(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL,
                field, from);
        RexNode rightCondition = builderContext.getRelBuilder().call(SqlStdOperatorTable.LESS_THAN,
                field, to);
        return builderContext.getRelBuilder().and(leftCondition, rightCondition);
    }

    @Override
    RexNode toRexNode(VirtualIndexContext builderContext) {
        return builderContext.field(dateHistogram.field());
    }

    @Override
    RexNode bucketCondition(Bucket bucket, VirtualIndexContext builderContext) {
        if (!(bucket instanceof DateHistogramRangeBucket)) {
            throw new ElasticsearchException("Expected a DateHistogramRangeBucket instance.");
        }
        DateHistogramRangeBucket dateBucket = (DateHistogramRangeBucket) bucket;
        RexNode rangePredicate = rangePredicate(dateBucket.getRange(), builderContext);
        return builderContext.getRelBuilder().and(rangePredicate);
    }

    @Override
    RelNode buildRelNode(@Nullable Integer uid) {
        VirtualIndexContext builderContext = newRelContext();
        SimplifyingRelBuilder relBuilder = builderContext.getRelBuilder();
        // Without the feature flag, one grouping-free aggregate row holds every range as columns:
        // for range n, COUNT(CASE WHEN predicate THEN 1 ELSE NULL) aliased field_n, plus each
        // child aggregation restricted to the same predicate. COUNT skips the NULLs, so each
        // column counts only the rows inside its range.
        if (!queryContext.isFeatureFlag()) {
            int counter = 0;
            List<AggCall> aggs = new ArrayList<>();
            for (Pair<Long, Long> range : ranges) {
                counter++;
                List<RexNode> caseExprs = new ArrayList<>();
                RexNode rexDatePredicate = rangePredicate(range, builderContext);
                caseExprs.add(rexDatePredicate);
                caseExprs.add(builderContext.literal(1L));
                caseExprs.add(builderContext.literal(null));
                RexNode caseExpression = relBuilder.call(SqlStdOperatorTable.CASE, caseExprs.toArray(new RexNode[0]));
                // This alias must match the one fetchBuckets rebuilds from the field name and the
                // same counter, or the count column is not found.
                String alias = String.format("%s_%d", dateHistogram.field(), counter);
                aggs.add(relBuilder.count(false, alias, caseExpression));
                for (AggregationContext child : getSubContexts()) {
                    aggs.add(VirtualIndexContext.buildCaseAggCall(builderContext, child.getAggregationBuilder(),
                            rexDatePredicate, counter));
                }
            }
            relBuilder.aggregate(relBuilder.groupKey(), aggs.toArray(new AggCall[0]));
            return relBuilder.build();
        } else {
            int counter = 0;
            List<RelNode> nodes = new ArrayList<>();
            for (Pair<Long, Long> range : ranges) {
                counter++;
                JoinConditions rangeContext = new JoinConditions();
                rangeContext.addPredicate(rangePredicate(range, builderContext));
                VirtualIndexContext rangeBuilderContext = newRelContextWithFilter(rangeContext);
                SimplifyingRelBuilder rangeRelBuilder = rangeBuilderContext.getRelBuilder();
                List<AggCall> aggs = new ArrayList<>();
                // The count is aliased with the aggregation name, which fetchBuckets reads back in
                // this mode instead of the field_n alias.
                aggs.add(rangeRelBuilder.count(false, dateHistogram.getName()));
                getSubContexts().forEach(context -> {
                    aggs.add(VirtualIndexContext.buildAggCall(rangeBuilderContext, context.getAggregationBuilder()));
                });
                // MAX over the constant counter tags each union row with its 1-based range index
                // under UID_COLUMN2, since UNION ALL does not guarantee row order.
                aggs.add(builderContext.getRelBuilder().max(UID_COLUMN2, builderContext.literal(counter)));
                rangeRelBuilder.aggregate(rangeRelBuilder.groupKey(), aggs.toArray(new AggCall[0]));
                nodes.add(rangeRelBuilder.build());
            }
            nodes.forEach(relBuilder::push);
            return relBuilder.union(true, counter).build();
        }
    }

    @Override
    int getAggregationColumn(ResultSetProcessor resultSetProcessor) {
        // No single aggregation column exists; fetchBuckets ignores this value and reads columns
        // by alias.
        return -1;
    }

    @Override
    ImmutableList<Bucket> fetchBuckets(int aggregationColumn, ResultSetProcessor resultSetProcessor) throws SQLException {
        List<Bucket> buckets = new ArrayList<>();
        ResultSet resultSet = resultSetProcessor.getResultSet();
        if (queryContext.isFeatureFlag()) {
            // The TreeMap keyed by uid restores range order regardless of the order in which the
            // union rows arrive.
            SortedMap<Integer, Bucket> sortedBuckets = new TreeMap<>();
            while (resultSet.next()) {
                Map<String, InternalAggregation> subAggs = new HashMap<>();
                String alias = dateHistogram.getName();
                Integer uid = resultSet.getInt(UID_COLUMN2);
                Long docCount = resultSet.getLong(alias);
                // Ranges with no matching rows produce no bucket, so empty intervals are left out
                // of the histogram in both modes.
                if (docCount == 0) {
                    continue;
                }
                for (AggregationContext context : getSubContexts()) {
                    String name = context.getAggregationBuilder().getName();
                    subAggs.put(name, new MetricValue(name, resultSet.getDouble(name), context.getMetadata()));
                }
                // uid is 1-based while ranges is 0-based, hence uid - 1; the bucket key is the
                // range start.
                sortedBuckets.put(uid, new DateHistogramRangeBucket(ranges.get(uid - 1),
                        ranges.get(uid - 1).first(), resultSet.getLong(alias), subAggs));
            }
            buckets.addAll(sortedBuckets.values());
        } else {
            // The non-flag query has no group key, so its result is a single row and only that row
            // is read.
            resultSet.next();
            int counter = 0;
            for (Pair<Long, Long> range : ranges) {
                counter++;
                Map<String, InternalAggregation> subAggs = new HashMap<>();
                String alias = String.format("%s_%d", dateHistogram.field(), counter);
                Long docCount = resultSet.getLong(alias);
                if (docCount == 0) {
                    continue;
                }
                for (AggregationContext context : getSubContexts()) {
                    String name = context.getAggregationBuilder().getName();
                    // Child values are read under name_counter aliases, which are expected to
                    // match those produced for the same counter by buildCaseAggCall in
                    // buildRelNode.
                    String valueAlias = String.format("%s_%d", name, counter);
                    subAggs.put(name, new MetricValue(name, resultSet.getDouble(valueAlias), context.getMetadata()));
                }
                buckets.add(new DateHistogramRangeBucket(range,
                        range.first(), resultSet.getLong(alias), subAggs));
            }
        }
        return ImmutableList.copyOf(buckets);
    }

    @Override
    AggregationResult buildResult(ImmutableList<Bucket> buckets) {
        // The bucket list is stored on the result both directly and inside the
        // BucketAggregationResult.
        AggregationResult aggregationResult = new AggregationResult();
        DateHistogramAggregationBuilder dateAgg = dateHistogram;
        String format = dateAgg.format();
        if (StringUtils.isEmpty(format)) {
            // The default key pattern renders local date-time with milliseconds and a zone offset.
            format = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
        }
        String timeZone = SirenConstants.UTC_ZONE.getId();
        String pattern = format;
        // Without a time zone, keys are rendered in UTC.
        if (dateAgg.timeZone() != null) {
            timeZone = dateAgg.timeZone().getId();
        }
        BucketAggregationResult aggResult = new BucketAggregationResult(aggregationBuilder.getName(),
                buckets, pattern, timeZone, getMetadata());
        aggregationResult.setBuckets(buckets);
        aggregationResult.setAggregation(aggResult);
        return aggregationResult;
    }

    @Override
    AggregationResult queryParent(Logger logger, ResultSetProcessor resultSetProcessor) throws SQLException {
        // The first query fetches only the MIN and MAX of the date field, so the ranges can be
        // laid out before any bucket is counted.
        VirtualIndexContext builderContext = newRelContext();
        SimplifyingRelBuilder relBuilder = builderContext.getRelBuilder();
        RexNode field = builderContext.field(dateHistogram.field());
        List<Bucket> buckets = new ArrayList<>();
        relBuilder.aggregate(relBuilder.groupKey(),
                relBuilder.aggregateCall(SqlStdOperatorTable.MIN, false,null,
                        "min", field),
                relBuilder.aggregateCall(SqlStdOperatorTable.MAX, false,null,
                        "max", field));
        RelNode relNode = relBuilder.build();
        String statement = queryContext.toSqlString(relNode, RelFieldCollation.NullDirection.UNSPECIFIED,
                getVirtualIndex().getName());
        logger.debug("Created bounds query: {}", statement);
        try (Connection connection = queryContext.openConnection();
             Statement stmt = queryContext.createStatement(connection)) {
            queryContext.executeStatement(stmt, statement);
            try (ResultSet resultSet = stmt.getResultSet()) {
                ResultSetProcessor rsProcessor = resultSetProcessor.forResultSet(resultSet);
                resultSet.next();
                Instant min = rsProcessor.readInstant(1);
                Instant max = rsProcessor.readInstant(2);
                // MIN and MAX both come back null when no row has a value; a lone null means the
                // bounds cannot be trusted, so that case fails.
                if (min == null && max == null) {
                    // no rows, exit with empty dataset
                    return buildResult(ImmutableList.copyOf(buckets));
                } else if (min == null || max == null) {
                    throw new ElasticsearchException("Could not fetch bounds for date histogram aggregation.");
                }
                long minTimestamp = alignToDay(min.toEpochMilli());
                long maxTimestamp = Math.min(max.toEpochMilli(), queryContext.getRowLimit());
                String intervalAsString = interval.toString();
                // When the interval string is a key of DATE_FIELD_UNITS, calendar-unit rounding is
                // used, which respects the zone's calendar; otherwise the string must parse as a
                // fixed TimeValue or parsing throws.
                Rounding.DateTimeUnit dateTimeUnit = DateHistogramAggregationBuilder.DATE_FIELD_UNITS.
                        getOrDefault(intervalAsString, null);
                final Rounding.Builder tzRoundingBuilder;
                if (dateTimeUnit != null) {
                    tzRoundingBuilder = Rounding.builder(dateTimeUnit);
                } else {
                    // the interval is a time value?
                    TimeValue timeValue = TimeValue.parseTimeValue(intervalAsString, null, "connector.interval");
                    tzRoundingBuilder = Rounding.builder(timeValue);
                }
                Rounding rounding = tzRoundingBuilder.timeZone(zone).build();
                // The first range starts at min rounded down to an interval boundary and ends at
                // the next boundary. Example: with a one-day interval in UTC and min = 90000000
                // ms, lowerRange is 86400000 and maxRange is 172800000, so min falls inside the
                // first range.
                long lowerRange = rounding.round(minTimestamp);
                long maxRange = rounding.nextRoundingValue(lowerRange);
                Integer maxBuckets = queryContext.getMaxBucketQueries();
                // split [min, max] into consecutive rounded ranges, one per bucket
                while (true) {
                    if (maxRange > queryContext.getRowLimit()) {
                        maxRange = queryContext.getRowLimit();
                    }
                    ranges.add(new Pair<>(lowerRange, maxRange));
                    if (maxRange == queryContext.getRowLimit()) {
                        // we have reached the max row limit, exit
                        break;
                    }
                    // The size is checked after the add, so the error is raised as soon as one
                    // range more than maxBuckets has been created, before any bucket query runs.
                    if (ranges.size() > maxBuckets) {
                        throw new ElasticsearchException("The interval {} would generate more than {} buckets," +
                                " please specify a larger interval.",
                                intervalAsString, maxBuckets);
                    }
                    lowerRange = maxRange;
                    maxRange = rounding.nextRoundingValue(lowerRange);
                    // The loop stops once the next range would start past maxTimestamp, so the
                    // last stored range is the one that covers the upper bound.
                    if (lowerRange > maxTimestamp) {
                        break;
                    }
                }
            }
        }

        // The SQL text is built and logged even when no range was created, but it is only run
        // against the database when ranges is not empty.
        String qStatement = queryContext.toSqlString(buildRelNode(null),
                RelFieldCollation.NullDirection.UNSPECIFIED, getVirtualIndex().getName());
        logger.debug("Created sub aggregation query: {}", qStatement);
        if (ranges.size() > 0) {
            try (Connection connection = queryContext.openConnection();
                 Statement stmt = queryContext.createStatement(connection)) {
                queryContext.executeStatement(stmt, qStatement);
                try (ResultSet resultSet = stmt.getResultSet()) {
                    ResultSetProcessor rsProcessor = resultSetProcessor.forResultSet(resultSet);
                    // Passing the result through getAggregationColumn keeps the shared call order,
                    // even though this class returns -1 and reads its columns by alias.
                    int aggIdx = getAggregationColumn(rsProcessor);
                    buckets.addAll(fetchBuckets(aggIdx, rsProcessor));
                }
            }
        }
        // When ranges is empty, buckets stays empty and the result carries no buckets.
        return buildResult(ImmutableList.copyOf(buckets));
    }
}
