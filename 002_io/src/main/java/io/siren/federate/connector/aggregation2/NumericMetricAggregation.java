/*
 * Runs the same single ungrouped metric query as MetricAggregation but reports a null value when
 * the query returns no row. Only queryParent changes; validation, the plan built by buildRelNode
 * and the bucket placeholders are inherited, and DateMetricAggregation extends this class for
 * timestamp-valued results.
 */
package io.siren.federate.connector.aggregation2;

import io.siren.federate.connector.virtualindex2.VirtualIndex;
import io.siren.federate.connector.jdbc.aggregation.result.MetricValue;
import io.siren.federate.connector.jdbc.JoinConditions;
import io.siren.federate.connector.jdbc.JdbcQueryContext;
import io.siren.federate.connector.jdbc.ResultSetProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.calcite.rel.RelNode;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.search.aggregations.AggregationBuilder;

/**
 * Metric aggregation that reports a null value when the query returns no row.
 */
class NumericMetricAggregation extends MetricAggregation {
    NumericMetricAggregation(JdbcQueryContext queryContext, JoinConditions filterContext, VirtualIndex index, AggregationBuilder aggBuilder, AggregationContext parent) {
        super(queryContext, filterContext, index, aggBuilder, parent);
    }

    @Override
    AggregationResult queryParent(Logger logger, ResultSetProcessor sourceResultSetProcessor) throws SQLException {
        final AggregationResult result = new AggregationResult();
        final RelNode relNode = buildRelNode(null);
        // The SQL comes from the inherited buildRelNode, so it is one aggregate call with no
        // grouping.
        final String sql = queryContext.toSqlString(relNode, null,  getVirtualIndex().getSqlDialect());
        try (final Connection conn = queryContext.openConnection();
             final Statement statement = queryContext.createStatement(conn);
        ) {
            queryContext.executeStatement(statement, sql);
            try (final ResultSet resultSet = statement.getResultSet()) {
                final Double value;
                if (resultSet.next()) {
                    // The result-set processor is created only when a row exists, and the value is
                    // whatever it reads for the aggregation's label.
                    value = sourceResultSetProcessor.forResultSet(resultSet).getDouble(aggregationBuilder.getName());
                }
                else {
                    // Leaving the value null keeps an empty result distinguishable from a real
                    // value of 0.0, which the parent class would report instead.
                    value = null;
                }
                final MetricValue aggregationResult = new MetricValue(
                        aggregationBuilder.getName(),
                        value,
                        getMetadata());
                result.addAggregation(aggregationResult);

            }
        }
        return result;
    }
}
