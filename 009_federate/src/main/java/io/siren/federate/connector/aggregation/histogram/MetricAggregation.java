/*
 * Translates a single metric aggregation into an ungrouped SQL query that returns one row holding
 * the aggregate value, then wraps that value in a numeric result. The bucket hooks return
 * placeholders because a metric has no buckets. execute reads the value directly by the
 * aggregation's name instead of going through those hooks. Subclasses override execute to change
 * how a missing row or a timestamp column is handled.
 */
package io.siren.federate.connector.aggregation.histogram;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.query.aggregation.AggregationBucket;
import io.siren.federate.connector.query.aggregation.AggregationUtils;
import io.siren.federate.connector.query.BuilderContext;
import io.siren.federate.connector.query.FilterContext;
import io.siren.federate.connector.query.QueryContext;
import io.siren.federate.connector.query.AggregateRelBuilder;
import io.siren.federate.connector.query.ResultSetProcessor;
import io.siren.federate.connector.virtualindex2.IndexInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.search.aggregations.AggregationBuilder;

class MetricAggregation extends AggregationTranslator
{
    MetricAggregation(QueryContext queryContext, FilterContext filterContext, IndexInfo index, AggregationBuilder builder, AggregationTranslator parent)
    {
        super(queryContext, filterContext, index, builder, parent);

        // Only builders recognised as metric aggregations are accepted, so a bucket aggregation
        // fails at construction rather than when SQL is generated.
        if (!AggregationUtils.isMetricAggregation(builder)) {
            throw new ElasticsearchException("Not a metric aggregation: {}", builder.getName());
        }
    }

    @Override
    RexNode bucketExpression(BuilderContext builderContext)
    {
        // A metric has no bucket key, so any attempt to group by it fails immediately.
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    RelNode buildRelNode(@Nullable Integer uid)
    {
        BuilderContext builderContext = getBuilderContext();
        AggregateRelBuilder relBuilder = builderContext.getRelBuilder();
        // The empty group key aggregates the whole filtered input into a single row, and its
        // aggregate column is looked up afterwards by the builder's name.
        relBuilder.aggregate(relBuilder.groupKey(), BuilderContext.aggCall(builderContext, builder));
        return relBuilder.build();
    }

    @Override
    ColumnContext findAggregateColumn(ResultSet resultSet)
            throws SQLException
    {
        // No bucket column exists here; these hooks give null, an empty bucket list and a null
        // result respectively.
        return null;
    }

    @Override
    ImmutableList<AggregationBucket> readBuckets(ColumnContext aggContext, ResultSet resultSet, ResultSetProcessor resultSetProcessor)
            throws SQLException
    {
        return ImmutableList.of();
    }

    @Override
    AggregationResult toAggregationResult(ImmutableList<AggregationBucket> buckets)
    {
        return null;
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
                Double result;
                // When no row comes back the value defaults to 0.0, unlike
                // SingleValueMetricAggregation, which reports null in that case.
                if (resultSet.next()) {
                    result = ResultSetProcessor.readDouble(resultSet, builder.getName());
                }
                else {
                    result = 0.0;
                }
                io.siren.federate.connector.query.aggregation.result.NumericValueAggregation aggResult = new io.siren.federate.connector.query.aggregation.result.NumericValueAggregation(builder.getName(), result, getMetadata());
                aggregationResult.addResult(aggResult);
            }
        }
        return aggregationResult;
    }
}
