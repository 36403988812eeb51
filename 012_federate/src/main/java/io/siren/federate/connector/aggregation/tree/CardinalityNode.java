/*
 * Computes a cardinality value by turning this node's relational plan into SQL and running it as
 * its own query. It then reads a single count from the first row and wraps it, with the request's
 * name and metadata, in a CardinalityResult. Try-with-resources closes the connection, statement
 * and result set in reverse order, even when the query throws.
 */
package io.siren.federate.connector.aggregation.tree;

import io.siren.federate.connector.aggregation.CardinalityResult;
import io.siren.federate.connector.common.PredicateSet;
import io.siren.federate.connector.common.QueryContext;
import io.siren.federate.connector.common.ResultSetProcessor;
import io.siren.federate.connector.index2.Index2;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.search.aggregations.AggregationBuilder;

/**
 * A cardinality aggregation, run as its own query returning a single count.
 * 
 */
class CardinalityNode extends MetricNode {

    CardinalityNode(final QueryContext queryContext,
            final PredicateSet filterContext, final Index2 index,
            final AggregationBuilder aggregationBuilder,
            final AggregationNode parent) {
        super(queryContext, filterContext, index, aggregationBuilder, parent);
    }

    @Override
    AggregationResult executeAggregation(final Logger logger,
            final ResultSetProcessor sourceResultSetProcessor)
            throws SQLException {

        final AggregationResult aggregationResult = new AggregationResult();

        // No union uid is passed, because this query runs alone rather than as one branch of a
        // union.
        final String sqlQuery = queryContext.toSql(
                toRelNode((Integer) null), null, getIndex().getSchemaName());
        try (final Connection connection = queryContext.getConnection()) {
            try (final Statement statement = queryContext
                    .createStatement(connection)) {
                queryContext.executeQuery(statement, sqlQuery);

                // The result set is just a single value.
                try (final ResultSet resultSet = statement.getResultSet()) {
                    // The count column is looked up by the aggregation's name, and any rows after
                    // the first are ignored.
                    final Long count;
                    if (resultSet.next()) {
                        count = resultSet
                                .getLong(aggregationBuilder.getName());
                    } else {
                        // No row: report a count of zero.
                        count = 0L;
                    }
                    // Carries the builder's name and metadata so the result matches the
                    // aggregation that was requested.
                    final CardinalityResult cardinalityResult = new CardinalityResult(
                            aggregationBuilder.getName(), count, getMetadata());
                    aggregationResult.setAggregation(cardinalityResult);
                }
            }
        }

        // No buckets are added, so getBuckets is empty and no sub-aggregations run beneath this
        // node.
        return aggregationResult;
    }
}
