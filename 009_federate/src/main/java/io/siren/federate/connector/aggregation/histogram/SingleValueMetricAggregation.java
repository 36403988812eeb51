/*
 * Runs a metric aggregation like its parent but reports a missing value as null instead of zero.
 * It reuses the inherited ungrouped query and reads the single result row by the aggregation's
 * name. DateMetricAggregation builds on it for timestamp-valued results.
 */
package io.siren.federate.connector.aggregation.histogram;

import io.siren.federate.connector.query.FilterContext;
import io.siren.federate.connector.query.QueryContext;
import io.siren.federate.connector.query.ResultSetProcessor;
import io.siren.federate.connector.virtualindex2.IndexInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.search.aggregations.AggregationBuilder;

class SingleValueMetricAggregation extends MetricAggregation
{
    SingleValueMetricAggregation(QueryContext queryContext, FilterContext filterContext, IndexInfo index, AggregationBuilder builder, AggregationTranslator parent)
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
                // Only the first row is read, since the ungrouped query yields at most one;
                // without a row the result stays null and is still wrapped, so callers can tell an
                // absent value from a real zero.
                if (resultSet.next()) {
                    result = ResultSetProcessor.readDouble(resultSet, builder.getName());
                }
                io.siren.federate.connector.query.aggregation.result.NumericValueAggregation aggResult = new io.siren.federate.connector.query.aggregation.result.NumericValueAggregation(builder.getName(), result, getMetadata());
                aggregationResult.addResult(aggResult);
            }
        }
        return aggregationResult;
    }
}
