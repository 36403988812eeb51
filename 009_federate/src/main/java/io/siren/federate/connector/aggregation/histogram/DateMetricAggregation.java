/*
 * Runs a single-value metric aggregation whose result may be a timestamp, such as a minimum or
 * maximum over a date column, and turns the one result row into a numeric result with an optional
 * formatted string. It reuses the inherited buildRelNode, which aggregates the whole input into
 * one row. It then finds the result column by the aggregation's name and reads it either as an
 * instant or as a double.
 */
package io.siren.federate.connector.aggregation.histogram;

import io.siren.federate.connector.query.DateKeyFormatter;
import io.siren.federate.connector.query.DateTimeConstants;
import io.siren.federate.connector.query.FilterContext;
import io.siren.federate.connector.query.QueryContext;
import io.siren.federate.connector.query.ResultSetProcessor;
import io.siren.federate.connector.virtualindex2.IndexInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.search.aggregations.AggregationBuilder;

public class DateMetricAggregation extends SingleValueMetricAggregation
{
    /**
     * Second-precision pattern fixed to UTC, so the text form of a timestamp does not depend on
     * the server's default zone.
     */
    static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeConstants.UTC);

    DateMetricAggregation(QueryContext queryContext, FilterContext filterContext, IndexInfo index, AggregationBuilder builder, AggregationTranslator parent)
    {
        super(queryContext, filterContext, index, builder, parent);
    }

    @Override
    AggregationResult execute(Logger logger, ResultSetProcessor resultSetProcessor)
            throws SQLException
    {
        AggregationResult aggregationResult = new AggregationResult();
        final String sqlQuery = sqlExecutor.toSql(buildRelNode(null), null);

        try (Connection connection = sqlExecutor.getConnection();
             Statement statement = sqlExecutor.createStatement(connection)) {

            sqlExecutor.executeQuery(statement, sqlQuery);
            try (ResultSet resultSet = statement.getResultSet()) {
                Double result = null;
                String valueAsString = null;
                // An empty result set leaves both result and valueAsString null, and that null
                // result is still wrapped and returned.
                if (resultSet.next()) {
                    ResultSetMetaData metadata = resultSet.getMetaData();
                    // There must be an aggregation result column present in the result set.
                    int aggIndex = -1;
                    int aggJdbcType = -1;
                    // Columns are matched on their label, and if several share the aggregation
                    // name the last one wins; -1 marks that no column matched.
                    for (int i = 1; i <= metadata.getColumnCount(); i++) {
                        if (metadata.getColumnLabel(i).equals(builder.getName())) {
                            aggIndex = i;
                            aggJdbcType = metadata.getColumnType(i);
                        }
                    }
                    if (aggIndex == -1) {
                        throw new ElasticsearchException("Could not find aggregation result column {}", builder.getName());
                    }
                    // Timestamp columns become epoch milliseconds, so an instant one second after
                    // the epoch yields 1000.0, plus a UTC string; a SQL NULL timestamp leaves both
                    // values null. Other column types are read as a plain double and keep a null
                    // string.
                    if (resultSetProcessor.isTimestampType(aggJdbcType)) {
                        Instant instant = resultSetProcessor.readInstant(resultSet, aggJdbcType, aggIndex);
                        if (instant != null) {
                            result = (double) instant.toEpochMilli();
                            valueAsString = DateKeyFormatter.format(instant.toEpochMilli(), DateTimeConstants.UTC.getId(), DATE_FORMATTER);
                        }
                    }
                    else {
                        result = ResultSetProcessor.readDouble(resultSet, builder.getName());
                    }
                }
                io.siren.federate.connector.query.aggregation.result.NumericValueAggregation aggResult = new io.siren.federate.connector.query.aggregation.result.NumericValueAggregation(builder.getName(), result, valueAsString, getMetadata());
                aggregationResult.addResult(aggResult);
            }
        }
        return aggregationResult;
    }
}
