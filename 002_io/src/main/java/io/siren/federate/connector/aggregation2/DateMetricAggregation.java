/*
 * Runs one ungrouped metric aggregation against a virtual index over JDBC and reports its value,
 * turning a timestamp-typed result column into epoch milliseconds plus a formatted UTC string.
 * queryParent builds the plan with the inherited buildRelNode, renders it to SQL in the index's
 * dialect, runs it on a new connection and reads only the first row. The result column whose label
 * equals the aggregation name decides whether the value is read as a timestamp or as a plain
 * double.
 */
package io.siren.federate.connector.aggregation2;

import static io.siren.federate.connector.jdbc.TimeZones.UTC_ZONE;

import io.siren.federate.connector.virtualindex2.VirtualIndex;
import io.siren.federate.connector.jdbc.aggregation.result.MetricValue;
import io.siren.federate.connector.jdbc.ElasticSqlUtils;
import io.siren.federate.connector.jdbc.JoinConditions;
import io.siren.federate.connector.jdbc.JdbcQueryContext;
import io.siren.federate.connector.jdbc.ResultSetProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.format.DateTimeFormatter;

import org.apache.calcite.rel.RelNode;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.search.aggregations.AggregationBuilder;

/**
 * Metric aggregation whose result may be a timestamp, reported as epoch millis and as a formatted string.
 */
public class DateMetricAggregation extends NumericMetricAggregation {
    /**
     * The zone is needed so the pattern's year, hour and other fields can be resolved from an
     * Instant; fixing it to UTC keeps the string consistent with the epoch-millis value whatever
     * the JVM default zone is.
     */
    static final DateTimeFormatter timestampFormatter = DateTimeFormatter.ofPattern(
            "yyyy-MM-dd HH:mm:ss")
            .withZone(UTC_ZONE);

    DateMetricAggregation(JdbcQueryContext queryContext, JoinConditions filterContext, VirtualIndex index, AggregationBuilder aggBuilder, AggregationContext parent) {
        super(queryContext, filterContext, index, aggBuilder, parent);
    }

    @Override
    AggregationResult queryParent(Logger logger, ResultSetProcessor sourceResultSetProcessor) throws SQLException {
        final AggregationResult result = new AggregationResult();
        // No expected size is passed because the ungrouped aggregate yields at most one row.
        final RelNode relNode = buildRelNode(null);
        final String sql = queryContext.toSqlString(relNode, null,  getVirtualIndex().getSqlDialect());
        try (final Connection conn = queryContext.openConnection();
             final Statement statement = queryContext.createStatement(conn);
        ) {
            queryContext.executeStatement(statement, sql);
            try (final ResultSet resultSet = statement.getResultSet()) {
                final ResultSetProcessor resultSetProcessor = sourceResultSetProcessor.forResultSet(resultSet);
                final Double value;
                String date_as_string = null;
                // Only the first row is read; an empty result leaves both the value and the date
                // string null.
                if (resultSet.next()) {
                    final ResultSetMetaData metaData = resultSet.getMetaData();
                    int colIndex = -1;
                    int colJdbcType = -1;
                    // Every column is scanned and labels are compared case-sensitively, so if
                    // several labels match the aggregation name the last one wins.
                    for (int i = 1; i <= metaData.getColumnCount(); ++i) {
                        if (metaData.getColumnLabel(i).equals(aggregationBuilder.getName())) {
                            colIndex = i;
                            colJdbcType = metaData.getColumnType(i);
                        }
                    }
                    // Reached only when a row exists, so an empty result never raises this error.
                    if (colIndex == -1) {
                        throw new ElasticsearchException("Could not find aggregation result column {}", aggregationBuilder.getName());
                    }
                    // Timestamp path: an Instant 1500 ms after the epoch gives value 1500.0, and
                    // the same millis are formatted into the date string; a SQL null leaves both
                    // null.
                    if (ResultSetProcessor.isTimestampType(colJdbcType)) {
                        Instant date = resultSetProcessor.getInstant(colIndex);
                        if (date != null) {
                            // A double holds whole milliseconds exactly up to 2^53, far beyond any
                            // realistic timestamp.
                            value = (double) date.toEpochMilli();
                            date_as_string = ElasticSqlUtils.formatTimestamp(date.toEpochMilli(), UTC_ZONE.getId(), timestampFormatter);
                        }
                        else {
                            value = null;
                        }
                    }
                    else {
                        // Non-timestamp columns are read by label rather than by the index found
                        // above, and the date string stays null.
                        value = resultSetProcessor.getDouble(aggregationBuilder.getName());
                    }
                }
                else {
                    value = null;
                }
                final MetricValue aggregationResult = new MetricValue(
                        aggregationBuilder.getName(),
                        value,
                        date_as_string,
                        getMetadata());
                result.addAggregation(aggregationResult);

            }
        }
        return result;
    }
}
