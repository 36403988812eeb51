/*
 * Computes a single metric aggregation without buckets over a virtual index by issuing one
 * ungrouped aggregate SQL query. The constructor accepts only builders that AggregationUtils
 * classifies as metric; buildRelNode emits one aggregate call with an empty group key, so the
 * query returns at most one row. queryParent renders and runs that query, reads the value by the
 * aggregation name and reports 0 when no row comes back. The bucket-related overrides are
 * placeholders returning no column, no buckets and no result, and toRexNode throws.
 */
package io.siren.federate.connector.aggregation2;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.virtualindex2.VirtualIndex;
import io.siren.federate.connector.aggregation.AggregationUtils;
import io.siren.federate.connector.aggregation.Bucket;
import io.siren.federate.connector.jdbc.aggregation.result.MetricValue;
import io.siren.federate.connector.jdbc.VirtualIndexContext;
import io.siren.federate.connector.jdbc.JoinConditions;
import io.siren.federate.connector.jdbc.JdbcQueryContext;
import io.siren.federate.connector.jdbc.ResultSetProcessor;
import io.siren.federate.connector.jdbc.SimplifyingRelBuilder;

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

/**
 * Metric aggregation without buckets.
 */
class MetricAggregation extends AggregationContext {
    MetricAggregation(JdbcQueryContext queryContext, JoinConditions filterContext, VirtualIndex index, AggregationBuilder aggBuilder, AggregationContext parent) {
        super(queryContext, filterContext, index, aggBuilder, parent);
        // Validation happens at construction, so a non-metric builder never reaches SQL
        // generation.
        if (!AggregationUtils.isMetricAggregation(aggBuilder)) {
            throw new ElasticsearchException("Not a metric aggregation: {}", aggBuilder.getName());
        }
    }

    /**
     * Calling this always throws, so this class cannot supply a grouping expression to another
     * aggregation.
     */
    @Override
    RexNode toRexNode(VirtualIndexContext builderContext) {
        // not built like this
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    RelNode buildRelNode(@Nullable Integer expectedSize) {
        final VirtualIndexContext builderContext = newRelContext();
        // The empty group key below aggregates over the whole filtered input, giving a single row
        // with one column.
        final SimplifyingRelBuilder relBuilder = builderContext.getRelBuilder();
        // a single aggregate call without grouping
        relBuilder.aggregate(relBuilder.groupKey(), VirtualIndexContext.buildAggCall(builderContext, aggregationBuilder));
        return relBuilder.build();
    }

    /**
     * -1 signals that there is no key column, since this aggregation produces no buckets.
     */
    @Override
    int getAggregationColumn(ResultSetProcessor resultSetProcessor) {
        // no aggregation column. it does not have internal bucket aggregation
        return -1;
    }

    @Override
    ImmutableList<Bucket> fetchBuckets(int aggregationColumn, ResultSetProcessor resultSetProcessor) throws SQLException {
        // no buckets
        return ImmutableList.of();
    }

    /**
     * queryParent here builds its own result and never calls this method, so the null is not
     * reached through that path.
     */
    @Override
    AggregationResult buildResult(ImmutableList<Bucket> buckets) {
        // not used. n/a
        return null;
    }

    @Override
    AggregationResult queryParent(Logger logger, ResultSetProcessor sourceResultSetProcessor) throws SQLException {
        final AggregationResult result = new AggregationResult();
        final RelNode relNode = buildRelNode(null);
        // No null direction is passed because the query has no sort.
        final String sql = queryContext.toSqlString(relNode, null, getVirtualIndex().getSqlDialect());
        try (final Connection conn = queryContext.openConnection();
             final Statement statement = queryContext.createStatement(conn);
        ) {
            queryContext.executeStatement(statement, sql);
            try (final ResultSet resultSet = statement.getResultSet()) {
                final ResultSetProcessor resultSetProcessor = sourceResultSetProcessor.forResultSet(resultSet);
                final Double value;
                // Only the first row is read; an ungrouped aggregate returns no more than one.
                if (resultSet.next()) {
                    value = resultSetProcessor.getDouble(aggregationBuilder.getName());
                }
                else {
                    // An empty result is reported as 0 rather than null; NumericMetricAggregation
                    // overrides this to report null instead.
                    value = 0d;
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
