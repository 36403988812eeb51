/*
 * Translates an Elasticsearch date histogram aggregation into a Calcite relational query over a
 * virtual index, runs it over JDBC and turns each returned row into a bucket. The constructor
 * rejects parameters the SQL form cannot express. keyExpression, matchesBucket and buildQuery all
 * group on FLOOR(field TO timeUnit). execute renders buildQuery(null) to SQL, calls findColumn
 * once to locate the bucket column, calls readBuckets for each row, and passes the list to
 * buildResult. When the interval's unit is not UTC by DateKeyFormatter.isUtc, readBuckets,
 * matchesBucket and buildResult all treat keys as local wall time encoded as UTC, so they must
 * change together.
 */
package io.siren.federate.connector.query.aggregation.histogram;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.virtualindex2.IndexInfo;
import io.siren.federate.connector.query.AggregateRelBuilder;
import io.siren.federate.connector.query.BuilderContext;
import io.siren.federate.connector.query.DateKeyFormatter;
import io.siren.federate.connector.query.DateTimeConstants;
import io.siren.federate.connector.query.FilterContext;
import io.siren.federate.connector.query.QueryContext;
import io.siren.federate.connector.query.ResultSetProcessor;
import io.siren.federate.connector.query.aggregation.AggregationBucket;
import io.siren.federate.connector.query.aggregation.result.NumericValueAggregation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.avatica.util.TimeUnitRange;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.TimestampString;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;

class DateHistogramAggregation extends AggregationTranslator {

    /**
     * Precision given to the timestamp literal that matchesBucket builds from a bucket key.
     */
    private static final int TIMESTAMP_PRECISION = 18;
    private final DateHistogramAggregationBuilder histogramBuilder;
    /**
     * Unit that every FLOOR call truncates to, taken from the interval in the constructor.
     */
    private final TimeUnitRange timeUnit;
    /**
     * When false, readBuckets re-keys each bucket to the start of its local day in the query zone.
     */
    private final boolean useUtc;

    DateHistogramAggregation(QueryContext queryContext,
        FilterContext filterContext, IndexInfo index,
        DateHistogramAggregationBuilder histogramBuilder, AggregationTranslator parent) {
        super(queryContext, filterContext, index, histogramBuilder, parent);

        // A missing interval fails here, before any conversion to a Calcite unit is tried.
        final DateHistogramInterval interval = histogramBuilder.dateHistogramInterval();
        if (interval == null) {
            throw new ElasticsearchParseException("interval not set on aggregation {}.",
                histogramBuilder.getName());
        }
        try {
            // Any Throwable from the conversion is reported as a parse error on the interval, so
            // callers get a request error rather than an internal one.
            this.timeUnit = DateKeyFormatter.toTimeUnitRange(interval);
        } catch (Throwable t) {
            throw new ElasticsearchParseException("Interval {} is not supported on virtual indices.",
                interval.toString());
        }
        if (histogramBuilder.format() != null) {
            try {
                // The compiled formatter is discarded; this only rejects a bad pattern early, and
                // buildResult passes the raw pattern on.
                DateTimeFormatter.ofPattern(histogramBuilder.format());
            } catch (Throwable t) {
                throw new ElasticsearchParseException("Invalid [format] parameter.", t);
            }
        }
        // The generated SQL only floors the raw field, so offset, missing and keyed have no
        // counterpart there and are rejected up front.
        if (histogramBuilder.offset() != 0) {
            throw new ElasticsearchParseException("The [offset] parameter is not supported on virtual indices.");
        }
        if (histogramBuilder.missing() != null) {
            throw new ElasticsearchParseException("The [missing] parameter is not supported on virtual indices.");
        }
        if (histogramBuilder.keyed()) {
            throw new ElasticsearchParseException("The [keyed] parameter is not supported on virtual indices.");
        }
        // Repeats the conversion already done for timeUnit; it cannot fail here because that
        // earlier call succeeded.
        useUtc = DateKeyFormatter.isUtc(DateKeyFormatter.toTimeUnitRange(histogramBuilder.dateHistogramInterval()));
        this.histogramBuilder = histogramBuilder;
    }

    @Override
    RexNode keyExpression(BuilderContext builderContext) {
        final RelBuilder builder = builderContext.relBuilder();
        final RexBuilder rexBuilder = builder.getRexBuilder();
        return builder.call(SqlStdOperatorTable.FLOOR,
            builderContext.fieldReference(histogramBuilder.field()),
            rexBuilder.makeFlag(timeUnit));
    }

    @Override
    RexNode matchesBucket(AggregationBucket bucket, BuilderContext builderContext) {
        final RelBuilder builder = builderContext.relBuilder();
        final RexBuilder rexBuilder = builder.getRexBuilder();
        // Expects the Long epoch-millisecond key that readBuckets stored.
        final long groupTimestamp = (long) bucket.key();
        final Instant literalInstant = Instant.ofEpochMilli(groupTimestamp);
        // Non-UTC bucket keys already hold local wall time encoded as UTC, so they are rendered in
        // UTC as well and are not shifted into the query's zone again.
        final ZonedDateTime literalDate = literalInstant
            .atZone(DateTimeConstants.UTC_ZONE);
        // The fraction is added separately so the literal keeps the key's milliseconds.
        final TimestampString timestampString = new TimestampString(
            literalDate.format(DateTimeConstants.DATE_TIME_FORMATTER))
            .withFraction(literalDate.format(DateTimeConstants.FRACTION_FORMATTER));
        // The literal is floored as well, so the predicate matches every row whose floored field
        // equals the key's bucket, not just rows at the exact key instant.
        RexNode groupValue = builder.call(
            SqlStdOperatorTable.FLOOR, rexBuilder.makeTimestampLiteral(timestampString, TIMESTAMP_PRECISION),
            rexBuilder.makeFlag(timeUnit));

        // Builds a fresh key expression and compares it with the floored literal.
        return builderContext.relBuilder().equals(keyExpression(builderContext), groupValue);
    }

    @Override
    RelNode buildQuery(@Nullable Integer uid) {
        final BuilderContext builderContext = builderContext();
        final AggregateRelBuilder relBuilder = builderContext.relBuilder();
        final RexBuilder rexBuilder = relBuilder.getRexBuilder();
        final List<RelBuilder.AggCall> agg_calls = new ArrayList<>();
        // The count is named after the aggregation so readBuckets can read the document count by
        // that label.
        agg_calls.add(relBuilder.count(false, histogramBuilder.getName()));
        // findColumn looks for the bucket column under this same alias.
        final String alias = aliasFor(histogramBuilder.field());
        final RexNode groupKey = relBuilder.alias(relBuilder.call(
            SqlStdOperatorTable.FLOOR, builderContext.fieldReference(histogramBuilder.field()),
            rexBuilder.makeFlag(timeUnit)),
            alias);
        // Each sub-aggregation adds one column, which readBuckets reads by the sub-aggregation's
        // name.
        subAggregations().forEach(subAggregation -> {
            agg_calls.add(BuilderContext.subAggregateCall(builderContext, subAggregation.aggregation()));
        });

        // With a uid, MAX over a constant literal adds a marker column; execute passes null, so it
        // is absent there.
        if (uid != null) {
            agg_calls.add(builderContext.relBuilder().max("_siren_uid_", builderContext.uidLiteral(uid)));
        }
        // The group key is the aggregate's first output column, so sorting on field 0 returns
        // buckets in ascending time order.
        relBuilder
            .aggregate(
                relBuilder.groupKey(groupKey),
                agg_calls.toArray(new RelBuilder.AggCall[] {}))
            .sort(relBuilder.field(0));
        return relBuilder.build();
    }

    @Override
    ColumnContext findColumn(ResultSet resultSet) throws SQLException {
        final String bucketColumn = aliasFor(histogramBuilder.field());
        final ResultSetMetaData metadata = resultSet.getMetaData();
        int aggJdbcType = -1;
        int aggColumnIndex = 0;
        // Labels are 1-based; if several match, the last one wins.
        for (int c1 = 1; c1 <= metadata.getColumnCount(); c1++) {
            final String columnName = metadata.getColumnLabel(c1);
            if (columnName.equals(bucketColumn)) {
                aggJdbcType = metadata.getColumnType(c1);
                aggColumnIndex = c1;
            }
        }
        // Either sentinel still set means no label matched the alias.
        if (aggColumnIndex == 0 || aggJdbcType == -1) {
            throw new ElasticsearchException("Could not find aggregation {} in JDBC ResultSet",
                aggregationBuilder.getName());
        }
        return new ColumnContext(aggJdbcType, aggColumnIndex);
    }

    @Override
    ImmutableList<AggregationBucket> readBuckets(ColumnContext resultSetContext, ResultSet resultSet,
        ResultSetProcessor resultSetProcessor) throws SQLException {

        // Each sub-aggregation value becomes a NumericValueAggregation for this row's bucket.
        final Map<String, InternalAggregation> subAggregations = new HashMap<>();
        for (AggregationTranslator subAggregation : subAggregations()) {
            final String subAggName = subAggregation.aggregation().getName();
            subAggregations.put(subAggName,
                new NumericValueAggregation(subAggName, resultSet.getDouble(subAggName), subAggregation.valueType()));
        }

        // The bucket column is read as a Timestamp and converted to epoch milliseconds.
        long timestamp = resultSetProcessor.toEpochMillis((Timestamp) resultSetProcessor.readValue(
            resultSet, resultSetContext.jdbcType(), resultSetContext.columnIndex()));
        // Truncation is always to days, whatever timeUnit is. Example: in zone UTC+2, an instant
        // at 22:30 UTC is 00:30 local on the next day; it truncates to 00:00 local, and that wall
        // time is kept as 00:00 UTC of the local day.
        if (!useUtc) {
            // Key the bucket by the start of its local day, expressed as a UTC instant
            timestamp = Instant.ofEpochMilli(timestamp).atZone(queryContext.zoneId())
                .truncatedTo(ChronoUnit.DAYS).toLocalDateTime().toInstant(ZoneOffset.UTC)
                .toEpochMilli();
        }

        // Each call returns exactly one bucket, with its document count read from the count column
        // named after the aggregation.
        return ImmutableList.of(new AggregationBucket(timestamp,
            resultSet.getLong(aggregationBuilder.getName()), null, subAggregations));
    }

    @Override
    AggregationResult buildResult(ImmutableList<AggregationBucket> buckets) {
        AggregationResult aggregationResult = new AggregationResult();
        DateHistogramAggregationBuilder dateHistBuilder = histogramBuilder;
        // The requested or default pattern is overridden below when the interval does not count as
        // UTC.
        String dateFormat = dateHistBuilder.format();
        // A null or empty format falls back to this default pattern.
        if (StringUtils.isEmpty(dateFormat)) {
            dateFormat = "yyyy-MM-dd HH:mm:ss";
        }
        String formatTimezone = DateTimeConstants.UTC_ZONE.getId();
        String formatterPattern = dateFormat;
        // A requested time zone replaces the UTC default for formatting.
        if (dateHistBuilder.timeZone() != null) {
            formatTimezone = dateHistBuilder.timeZone().getID();
        }
        // For non-UTC units the keys already hold local wall time, so formatting in UTC with the
        // fixed pattern avoids shifting them a second time; this discards both the requested zone
        // and the requested format.
        if (!DateKeyFormatter.isUtc(DateKeyFormatter
            .toTimeUnitRange(dateHistBuilder.dateHistogramInterval()))) {
            formatTimezone = DateTimeConstants.UTC_ZONE.getId();
            formatterPattern = "yyyy-MM-dd HH:mm:ss";
        }

        io.siren.federate.connector.query.aggregation.bucket.DateHistogramAggregation aggResult =
            new io.siren.federate.connector.query.aggregation.bucket.DateHistogramAggregation(
            this.aggregationBuilder.getName(),
            buckets, formatterPattern, formatTimezone, this.valueType());
        // The same bucket list goes both onto the result and into the date histogram it holds.
        aggregationResult.setBuckets(buckets);
        aggregationResult.addAggregation(aggResult);

        return aggregationResult;
    }

    @Override
    AggregationResult execute(Logger logger, ResultSetProcessor resultSetProcessor) throws SQLException {
        final List<AggregationBucket> buckets = new ArrayList<>();
        // No uid is passed, so the query carries no marker column.
        final String sqlQuery = queryContext.toSql(buildQuery(null), RelFieldCollation.NullDirection.UNSPECIFIED);
        // Try-with-resources closes the statement and connection even when the query or reading
        // fails.
        try (Connection connection = queryContext.openConnection(); Statement statement = queryContext.createStatement(connection);) {
            queryContext.runQuery(statement, sqlQuery);
            try (ResultSet resultSet = statement.getResultSet()) {
                final ColumnContext resultSetContext = findColumn(resultSet);
                while (resultSet.next()) {
                    buckets.addAll(readBuckets(resultSetContext, resultSet, resultSetProcessor));
                }
            }
        }
        // The list is copied into an immutable one before building the result.
        return buildResult(ImmutableList.copyOf(buckets));
    }
}
