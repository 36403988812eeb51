/*
 * Builds one aggregate SQL query for a filters aggregation and maps its single result row to
 * buckets. filterPredicate translates each filter's Elasticsearch query into a SQL predicate, and
 * both buildRelNode and bucketCondition rely on it. buildRelNode names columns by filter position,
 * and fetchBuckets reads them back by the same names in the same order, adding the other bucket
 * after the last filter. queryParent runs the query and passes the buckets to buildResult.
 */
package io.siren.federate.connector.aggregation2;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.aggregation.Bucket;
import io.siren.federate.connector.aggregation.FiltersBucket;
import io.siren.federate.connector.jdbc.aggregation.result.FiltersResult;
import io.siren.federate.connector.jdbc.aggregation.result.MetricValue;
import io.siren.federate.connector.filter.QueryTranslator;
import io.siren.federate.connector.jdbc.JdbcQueryContext;
import io.siren.federate.connector.jdbc.JoinConditions;
import io.siren.federate.connector.jdbc.ResultSetProcessor;
import io.siren.federate.connector.jdbc.SimplifyingRelBuilder;
import io.siren.federate.connector.jdbc.VirtualIndexContext;
import io.siren.federate.connector.virtualindex2.VirtualIndex;

import java.sql.Connection;
import java.sql.ResultSet;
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
import org.elasticsearch.core.Nullable;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.FiltersAggregator;

/**
 * Turns a filters aggregation into one aggregate query with no GROUP BY. Each keyed filter becomes
 * a conditional count, and when otherBucket is set one more count is added for rows matching no filter.
 */
class FiltersBucketAggregation extends AggregationContext {

    private final FiltersAggregationBuilder filtersBuilder;
    /**
     * Translates each filter's Elasticsearch query into SQL predicates against the current
     * relational context.
     */
    private final QueryTranslator filterTranslator;

    FiltersBucketAggregation(JdbcQueryContext queryContext, JoinConditions filterContext,
            VirtualIndex index, FiltersAggregationBuilder builder, AggregationContext parent) {
        super(queryContext, filterContext, index, builder, parent);
        this.filtersBuilder = builder;
        this.filterTranslator = new QueryTranslator(queryContext);
    }

    /**
     * Joins the translated predicates with AND. A filter that yields no predicates becomes the
     * literal TRUE, so its bucket counts every row.
     */
    private RexNode filterPredicate(FiltersAggregator.KeyedFilter filter, VirtualIndexContext builderContext) {

        final JoinConditions filterContext = this.filterTranslator.translate(builderContext, filter.filter());

        if (filterContext.getPredicates().size() > 0) {
            return builderContext.getRelBuilder().and(filterContext.getPredicates());
        } else {
            return builderContext.literal(true);
        }
    }

    /**
     * Filters have no single expression to work on, so null is returned.
     */
    @Override
    RexNode toRexNode(VirtualIndexContext builderContext) {
        return null;
    }

    /**
     * Rebuilds the SQL condition for one fetched bucket from the filter that bucket carries. Other
     * bucket types are rejected.
     */
    @Override
    RexNode bucketCondition(Bucket bucket, VirtualIndexContext builderContext) {

        // now build the filter
        if (!(bucket instanceof FiltersBucket)) {
            throw new ElasticsearchException("Expected a ConnectorDateRangeBucket instance.");
        }

        FiltersBucket filterBucket = (FiltersBucket) bucket;

        RexNode predicate = filterPredicate(filterBucket.getFilter(), builderContext);
        return builderContext.getRelBuilder().and(predicate);
    }

    @Override
    RelNode buildRelNode(@Nullable Integer uid) {
        final VirtualIndexContext builderContext = newRelContext();
        final SimplifyingRelBuilder relBuilder = builderContext.getRelBuilder();

        FiltersAggregationBuilder filtersBuilder = this.filtersBuilder;

        List<RelBuilder.AggCall> metricCalls = new ArrayList<>();
        // Collects every filter's predicate so that the other bucket can be built from all of them
        // once the last filter is reached.
        List<RexNode> filterRexes = new ArrayList<>();

        // Positions start at 1 because the counter is incremented before use, so filter N gives
        // the count column <name>_N.
        int counter = 0;
        for (FiltersAggregator.KeyedFilter filter : filtersBuilder.filters()) {

            counter += 1;

            // what we want to do is filter the bucket result
            final RexNode filterRex = filterPredicate(filter, builderContext);
            filterRexes.add(filterRex);

            List<RexNode> caseOperands = new ArrayList<>();
            caseOperands.add(filterRex);
            caseOperands.add(builderContext.literal(1L));
            caseOperands.add(builderContext.literal((Object) null));

            // COUNT skips nulls, so counting CASE WHEN predicate THEN 1 ELSE NULL END gives the
            // number of rows the filter matches.
            final RexNode caseClause = relBuilder.call(SqlStdOperatorTable.CASE, caseOperands.toArray(new RexNode[0]));

            final String alias = String.format("%s_%d", filtersBuilder.getName(), counter);
            // With name f and three filters, the counts are named f_1, f_2 and f_3.
            metricCalls.add(relBuilder.count(false, alias, caseClause));

            // add sub buckets, if any
            for (AggregationContext context : getSubContexts()) {
                // Each sub-aggregation is computed only over rows where this filter's predicate
                // holds. It is tagged with the same position, so fetchBuckets can find it as
                // <subName>_N.
                metricCalls.add(VirtualIndexContext.buildCaseAggCall(builderContext, context.getAggregationBuilder(), filterRex,
                        counter));
            }

            // other_bucket
            if (this.filtersBuilder.otherBucket() && counter == filtersBuilder.filters().size()) {
                List<RexNode> otherOperands = new ArrayList<>();
                // The other count is taken once, after the last filter: it counts rows where no
                // filter is true, including rows where a predicate is NULL.
                final RexNode negatedFilterRex = relBuilder.call(SqlStdOperatorTable.IS_NOT_TRUE, relBuilder.or(filterRexes));
                otherOperands.add(negatedFilterRex);
                otherOperands.add(builderContext.literal(1L));
                otherOperands.add(builderContext.literal((Object) null));

                final RexNode otherClause =
                        relBuilder.call(SqlStdOperatorTable.CASE,
                                otherOperands.toArray(new RexNode[0]));

                // The "o_" prefix keeps these columns apart from the filter's own. With name "f",
                // two filters and otherBucket set, the columns are f_1, f_2 and o_f_2.
                final String otherAlias = String.format("o_%s_%d", filtersBuilder.getName(), counter);
                metricCalls.add(relBuilder.count(false, otherAlias, otherClause));

                // add sub buckets, if any
                for (AggregationContext context : getSubContexts()) {
                    // The other bucket's sub-aggregations get the "o" prefix and are computed over
                    // rows that match no filter.
                    metricCalls.add(VirtualIndexContext.buildCaseAggCallWithPrefix(builderContext, context.getAggregationBuilder(),
                            negatedFilterRex, "o", counter));
                }
            }
        }

        // The empty group key yields exactly one row, holding all the columns above.
        relBuilder.aggregate(relBuilder.groupKey(), metricCalls.toArray(new RelBuilder.AggCall[0]));

        return relBuilder.build();
    }

    /**
     * Reads the current row. Buckets come out in filter order, followed, when otherBucket is set,
     * by one other bucket.
     */
    @Override
    ImmutableList<Bucket> fetchBuckets(int aggregationColumn, ResultSetProcessor resultSetProcessor) throws SQLException {

        final ResultSet resultSet = resultSetProcessor.getResultSet();

        List<Bucket> buckets = new ArrayList<>();

        int counter = 0;
        for (FiltersAggregator.KeyedFilter filter : filtersBuilder.filters()) {
            counter += 1;

            Map<String, InternalAggregation> subAggregations = new HashMap<>();

            // Each sub-aggregation value is read from <subName>_N as a double and stored as read.
            // JDBC getDouble returns 0 for a SQL NULL.
            for (AggregationContext subAggregation : getSubContexts()) {
                String subAggName = subAggregation.getAggregationBuilder().getName();
                String subAggAlias = String.format("%s_%d", subAggName, counter);

                subAggregations.put(subAggName, new MetricValue(subAggName, resultSet.getDouble(subAggAlias),
                        subAggregation.getMetadata()));
            }

            final String alias = String.format("%s_%d", filtersBuilder.getName(), counter);

            // The bucket keeps the filter and its key; its document count comes from the <name>_N
            // column.
            final FiltersBucket bucket = new FiltersBucket(filter, filter.key(), resultSet.getLong(alias), subAggregations);
            buckets.add(bucket);

            // Placed inside the loop at the last filter, so the other bucket comes right after
            // that filter's bucket and uses the same position number in its aliases, matching the
            // names built in buildRelNode.
            if (filtersBuilder.otherBucket() && counter == filtersBuilder.filters().size()) {

                Map<String, InternalAggregation> otherSubAggregations = new HashMap<>();

                for (AggregationContext subAggregation : getSubContexts()) {
                    String subAggName = subAggregation.getAggregationBuilder().getName();
                    String subAggAlias = String.format("o_%s_%d", subAggName, counter);

                    otherSubAggregations.put(subAggName, new MetricValue(subAggName, resultSet.getDouble(subAggAlias),
                            subAggregation.getMetadata()));
                }

                final String otherAlias = String.format("o_%s_%d", filtersBuilder.getName(), counter);

                // The other bucket holds the last filter object but is keyed by otherBucketKey.
                // Its count is read from o_<name>_N.
                final FiltersBucket otherBucket = new FiltersBucket(filter, filtersBuilder.otherBucketKey(),
                        resultSet.getLong(otherAlias), otherSubAggregations);

                buckets.add(otherBucket);
            }

        }

        return ImmutableList.copyOf(buckets);
    }

    /**
     * Wraps the buckets in a filters result named by the builder's writeable name and aggregation
     * name, with metadata, and also keeps the raw buckets on the result.
     */
    @Override
    AggregationResult buildResult(ImmutableList<Bucket> buckets) {

        AggregationResult aggregationResult = new AggregationResult();

        FiltersResult aggResult =
                new FiltersResult(filtersBuilder.getWriteableName(), this.filtersBuilder.getName(), buckets, getMetadata());

        aggregationResult.addBuckets(buckets);
        aggregationResult.setResult(aggResult);

        return aggregationResult;
    }

    /**
     * Runs the query on a connection and statement that are closed on exit, and reads buckets from
     * the first row only. -1 is passed as the aggregation column because the query has no grouping
     * column. An empty result set leaves the bucket list empty.
     */
    @Override
    AggregationResult queryParent(Logger logger, ResultSetProcessor sourceResultSetProcessor) throws SQLException {

        List<Bucket> buckets = new ArrayList<>();

        // Null ordering is left unspecified for the generated SQL.
        final String sqlQuery = this.queryContext.toSqlString(this.buildRelNode(null), RelFieldCollation.NullDirection.UNSPECIFIED,
                getVirtualIndex().getSqlDialect());

        try (Connection connection = this.queryContext.openConnection();
                Statement statement = this.queryContext.createStatement(connection)) {
            this.queryContext.executeStatement(statement, sqlQuery);
            try (ResultSet resultSet = statement.getResultSet()) {
                if (resultSet.next()) {
                    buckets.addAll(fetchBuckets(-1, sourceResultSetProcessor.process(resultSet)));
                }
            }
        }

        return buildResult(ImmutableList.copyOf(buckets));
    }

}
