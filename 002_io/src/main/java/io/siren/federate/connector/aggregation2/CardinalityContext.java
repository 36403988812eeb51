/*
 * Computes a cardinality metric with one SQL query over the virtual index and wraps the count in a
 * CardinalityResult that carries the aggregation's metadata.
 */
package io.siren.federate.connector.aggregation2;

import io.siren.federate.connector.jdbc.aggregation.result.CardinalityResult;
import io.siren.federate.connector.jdbc.JoinConditions;
import io.siren.federate.connector.jdbc.QueryContext;
import io.siren.federate.connector.jdbc.ResultSetProcessor;
import io.siren.federate.connector.virtualindex2.VirtualIndex;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.search.aggregations.AggregationBuilder;

class CardinalityContext extends MetricAggregation {

  CardinalityContext(QueryContext queryContext, JoinConditions filterContext,
      VirtualIndex virtualIndex,
      AggregationBuilder aggregationBuilder,
      AggregationContext parentContext) {
    super(queryContext, filterContext, virtualIndex, aggregationBuilder, parentContext);
  }

  @Override
  AggregationResult queryParent(Logger logger, ResultSetProcessor resultSetProcessor)
      throws SQLException {
    AggregationResult aggregation = new AggregationResult();
    // The query is built with a null UID because cardinality runs as a standalone query, not as a
    // union branch.
    final String query =
        queryContext.toSqlString(buildRelNode(null), null, getVirtualIndex().getPrimaryKey());
    try (Connection connection = queryContext.openConnection();
        Statement statement = queryContext.createStatement(connection);) {
      queryContext.executeStatement(statement, query);
      try (ResultSet resultSet = statement.getResultSet();) {
        // Only the first row is read, from the column named after the aggregation; the count stays
        // 0 when no row comes back, and JDBC getLong also gives 0 for SQL NULL.
        Long val = 0L;
        if (resultSet.next()) {
          val = resultSet.getLong(getAggregationBuilder().getName());
        }
        CardinalityResult agg =
            new CardinalityResult(
                getAggregationBuilder().getName(),
                val,
                getMetadata()
            );
        aggregation.setResult(agg);
      }
    }
    return aggregation;
  }
}
