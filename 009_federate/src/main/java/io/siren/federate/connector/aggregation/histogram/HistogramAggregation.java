/*
 * Translates a numeric histogram aggregation into one grouped SQL query and reads each returned
 * row as a bucket. The constructor rejects options the SQL form cannot express. bucketExpression
 * builds the floor-based key that serves both as the group key and in matchesBucket, and
 * buildRelNode groups on it with a count column and one column per sub-aggregation before sorting.
 * execute runs that query and locates the key column by its alias once from the metadata. It then
 * turns each row into at most one bucket and wraps them all in a HistogramResult.
 */
package io.siren.federate.connector.aggregation.histogram;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.query.aggregation.AggregationBucket;
import io.siren.federate.connector.query.aggregation.results.HistogramResult;
import io.siren.federate.connector.query.aggregation.result.NumericValueAggregation;
import io.siren.federate.connector.query.BuilderContext;
import io.siren.federate.connector.query.FilterContext;
import io.siren.federate.connector.query.QueryContext;
import io.siren.federate.connector.query.AggregateRelBuilder;
import io.siren.federate.connector.query.ResultSetProcessor;
import io.siren.federate.connector.virtualindex2.IndexInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.HistogramAggregationBuilder;

class HistogramAggregation extends AggregationTranslator
{
    private final HistogramAggregationBuilder histogramBuilder;
    /**
     * Bucket width, read once from the builder; the constructor requires it to be strictly
     * positive, so the division in bucketExpression never divides by zero.
     */
    private final double interval;

    HistogramAggregation(QueryContext queryContext, FilterContext filterContext, IndexInfo index, HistogramAggregationBuilder builder, AggregationTranslator parent)
    {
        super(queryContext, filterContext, index, builder, parent);

        this.interval = builder.interval();

        if (interval <= 0.0) {
            throw new ElasticsearchParseException("interval not set on aggregation {}.", builder.getName());
        }

        // The offset must lie in the closed range from zero to the interval; for interval 10,
        // offsets 0 and 10 pass and -1 or 11 fail.
        if (builder.offset() < 0.0 || builder.offset() > interval) {
            throw new ElasticsearchParseException("The [offset] parameter is out of range.");
        }

        if (builder.missing() != null) {
            throw new ElasticsearchParseException("The [missing] parameter is not supported on virtual indices.");
        }

        if (builder.keyed()) {
            throw new ElasticsearchParseException("The [keyed] parameter is not supported on virtual indices.");
        }

        // Any finite minimum or finite maximum bound means extended bounds were requested, and a
        // grouped query only returns groups that have rows, so it cannot produce the empty buckets
        // those bounds need.
        if (builder.minBound() < Double.POSITIVE_INFINITY || builder.maxBound() > Double.NEGATIVE_INFINITY) {
            throw new ElasticsearchParseException("The [extended_bounds] parameter is not supported on virtual indices.");
        }

        this.histogramBuilder = builder;
    }

    @Override
    RexNode bucketExpression(BuilderContext builderContext)
    {
        RelBuilder relBuilder = builderContext.getRelBuilder();
        HistogramAggregationBuilder builder = histogramBuilder;

        // The key is floor((value - offset) / interval) * interval + offset, with the subtraction
        // and addition left out when the offset is zero. With interval 10 and offset 3, value 27
        // gives floor(2.4) = 2, so key 23; with no offset, -5 gives floor(-0.5) = -1, so key -10,
        // because FLOOR rounds toward negative infinity.
        RexNode intervalRex = builderContext.literal(interval);
        RexNode offsetRex;
        RexNode arg0;
        if (builder.offset() == 0.0) {
            offsetRex = null;
            arg0 = builderContext.fieldReference(builder.field());
        }
        else {
            offsetRex = builderContext.literal(builder.offset());
            arg0 = relBuilder.call(SqlStdOperatorTable.MINUS, builderContext.fieldReference(builder.field()), offsetRex);
        }
        RexNode div = relBuilder.call(SqlStdOperatorTable.DIVIDE, arg0, intervalRex);
        RexNode floor = relBuilder.call(SqlStdOperatorTable.FLOOR, div);
        if (offsetRex == null) {
            return relBuilder.call(SqlStdOperatorTable.MULTIPLY, floor, intervalRex);
        }
        else {
            RexNode mult = relBuilder.call(SqlStdOperatorTable.MULTIPLY, floor, intervalRex);
            return relBuilder.call(SqlStdOperatorTable.PLUS, mult, offsetRex);
        }
    }

    @Override
    RexNode matchesBucket(AggregationBucket bucket, BuilderContext builderContext)
    {
        // Holds for rows whose computed key equals the given bucket key, reusing the same
        // expression so the comparison matches how rows were grouped.
        return builderContext.getRelBuilder().equals(bucketExpression(builderContext), builderContext.literal(bucket.getKey()));
    }

    @Override
    RelNode buildRelNode(@Nullable Integer uid)
    {
        BuilderContext builderContext = getBuilderContext();
        AggregateRelBuilder relBuilder = builderContext.getRelBuilder();

        HistogramAggregationBuilder builder = histogramBuilder;
        List<RelBuilder.AggCall> metricCalls = new ArrayList<>();

        // Add aggregate function for doc_count calculation.
        metricCalls.add(relBuilder.count(false, builder.getName()));
        // Because the count is added first, field 0 after aggregation is the bucket key and field
        // 1 is the document count, which the sort below relies on. The key is aliased from the
        // field name so findAggregateColumn can find it by label.
        String alias = aliasFor(builder.field());
        RexNode groupKey = relBuilder.alias(bucketExpression(builderContext), alias);

        // Each sub-aggregation contributes one aggregate call, whose column readBuckets later
        // reads by the sub-aggregation's name.
        getSubAggregations().forEach(sub -> {
            RelBuilder.AggCall aggCall = BuilderContext.aggCall(builderContext, sub.getBuilder());
            metricCalls.add(aggCall);
        });

        relBuilder.aggregate(relBuilder.groupKey(groupKey), metricCalls.toArray(new RelBuilder.AggCall[0]));

        // Sort the results.
        RexNode sortRx;
        // Only the four key and count orders map onto a column; any other order is rejected while
        // the query is being built.
        if (builder.order() == Histogram.Order.KEY_ASC) {
            sortRx = relBuilder.field(0);
        }
        else if (builder.order() == Histogram.Order.KEY_DESC) {
            sortRx = relBuilder.call(SqlStdOperatorTable.DESC, relBuilder.field(0));
        }
        else if (builder.order() == Histogram.Order.COUNT_ASC) {
            sortRx = relBuilder.field(1);
        }
        else if (builder.order() == Histogram.Order.COUNT_DESC) {
            sortRx = relBuilder.call(SqlStdOperatorTable.DESC, relBuilder.field(1));
        }
        else {
            throw new ElasticsearchParseException("The [order] parameter value is not supported on virtual indices.");
        }

        relBuilder.sort(sortRx);

        return relBuilder.build();
    }

    @Override
    ColumnContext findAggregateColumn(ResultSet resultSet)
            throws SQLException
    {
        String bucketColumn = aliasFor(histogramBuilder.field());
        ResultSetMetaData metadata = resultSet.getMetaData();
        int aggJdbcType = -1;
        int aggColumnIndex = 0;

        for (int i = 1; i <= metadata.getColumnCount(); i++) {
            String columnName = metadata.getColumnLabel(i);
            if (columnName.equals(bucketColumn)) {
                aggJdbcType = metadata.getColumnType(i);
                aggColumnIndex = i;
            }
        }

        // A zero index or an unset type means the alias was not found, and the error is raised
        // before any row is read.
        if (aggColumnIndex == 0 || aggJdbcType == -1) {
            throw new ElasticsearchException("Could not find aggregation {} in JDBC ResultSet", builder.getName());
        }
        return new ColumnContext(aggJdbcType, aggColumnIndex);
    }

    @Override
    ImmutableList<AggregationBucket> readBuckets(ColumnContext resultSetContext, ResultSet resultSet, ResultSetProcessor resultSetProcessor)
            throws SQLException
    {
        // Rows whose count, read from the column named after the aggregation, is below minDocCount
        // yield no bucket, so sparse buckets are dropped while reading rather than in SQL.
        if (resultSet.getLong(builder.getName()) < histogramBuilder.minDocCount()) {
            return ImmutableList.of();
        }

        // Read values of sub-aggregations.
        Map<String, InternalAggregation> subAggregations = new HashMap<>();
        for (AggregationTranslator subAggregation : getSubAggregations()) {
            String subAggName = subAggregation.getBuilder().getName();
            // Under JDBC, getDouble returns 0.0 for a SQL NULL, so a sub-aggregation over no
            // values reports zero here.
            subAggregations.put(subAggName, new NumericValueAggregation(subAggName, resultSet.getDouble(subAggName), subAggregation.getMetadata()));
        }

        // The key is decoded with the type and index found once in findAggregateColumn, while the
        // count is read by column name.
        Object key = resultSetProcessor.readKey(resultSet, resultSetContext.jdbcType(), resultSetContext.columnIndex());
        Object value = resultSetProcessor.readValue(resultSet, builder.getName());
        return ImmutableList.of(new AggregationBucket(key, value, null, subAggregations));
    }

    @Override
    AggregationResult toAggregationResult(ImmutableList<AggregationBucket> buckets)
    {
        AggregationResult aggregationResult = new AggregationResult();
        // The same bucket list is stored on the result and inside the HistogramResult.
        aggregationResult.setBuckets(buckets);

        HistogramResult aggResult = new HistogramResult(histogramBuilder.getName(), buckets, getMetadata());
        aggregationResult.addResult(aggResult);

        return aggregationResult;
    }

    @Override
    AggregationResult execute(Logger logger, ResultSetProcessor resultSetProcessor)
            throws SQLException
    {
        // Build and execute the aggregation query.
        List<AggregationBucket> buckets = new ArrayList<>();
        final String sqlQuery = sqlExecutor.toSql(buildRelNode(null), RelFieldCollation.NullDirection.UNSPECIFIED);

        try (Connection connection = sqlExecutor.getConnection();
             Statement statement = sqlExecutor.createStatement(connection)) {

            sqlExecutor.executeQuery(statement, sqlQuery);
            try (ResultSet resultSet = statement.getResultSet()) {
                // The key column is resolved from the metadata before iterating, so a missing
                // column fails even when no rows come back; an empty result gives an empty bucket
                // list.
                ColumnContext aggContext = findAggregateColumn(resultSet);
                while (resultSet.next()) {
                    buckets.addAll(readBuckets(aggContext, resultSet, resultSetProcessor));
                }
            }
        }
        return toAggregationResult(ImmutableList.copyOf(buckets));
    }
}
