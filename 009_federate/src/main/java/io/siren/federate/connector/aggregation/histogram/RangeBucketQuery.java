/*
 * Translates a range aggregation on a virtual index into one SQL aggregate query and turns its
 * single result row into range buckets. The constructor checks the builder and copies its ranges.
 * execute then calls buildQuery, runs the SQL, reads the first row with readContext and
 * readBuckets, and wraps the buckets with toResult. buildQuery and readBuckets walk the same
 * ranges list with the same 1-based counter, so column aliases such as "price_2" built in one are
 * the names looked up in the other.
 */
package io.siren.federate.connector.aggregation.histogram;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.index.VirtualIndex;
import io.siren.federate.connector.query.BuilderContext;
import io.siren.federate.connector.query.ConnectorRelBuilder;
import io.siren.federate.connector.query.FilterContext;
import io.siren.federate.connector.query.QueryContext;
import io.siren.federate.connector.query.ResultSetProcessor;
import io.siren.federate.connector.query.aggregation.ConnectorBucket;
import io.siren.federate.connector.query.aggregation.ConnectorRange;
import io.siren.federate.connector.query.aggregation.ConnectorRangeBucket;
import io.siren.federate.connector.query.aggregation.internal.ConnectorInternalRange;
import io.siren.federate.connector.query.aggregation.internal.ConnectorNumericMetric;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregator;

/**
 * A translator for a {@code range} aggregation. This translator creates a
 * RelNode:
 *
 * 1. A single aggregate over the whole input (no grouping key) 2. For each
 * range, a count of the rows matching a case-when expression on the range
 * bounds 3. For each range, one metric column per sub-aggregation.
 */
class RangeBucketQuery extends AggregationTranslator {

	/**
	 * Source of the field name, the aggregation name and the keyed flag used when building SQL and
	 * results.
	 */
	private final RangeAggregationBuilder aggregationBuilder;
	/**
	 * Ranges in builder order; their position (counter starting at 1) sets every column alias, so
	 * the order must not change after construction.
	 */
	private final List<ConnectorRange> ranges = new ArrayList<>();

	RangeBucketQuery(QueryContext queryContext, FilterContext filterContext, VirtualIndex index,
			RangeAggregationBuilder builder, AggregationTranslator parent) {
		super(queryContext, filterContext, index, builder, parent);
		List<RangeAggregator.Range> builderRanges = builder.ranges();
		// An empty range list would build an aggregate with no columns, so it is rejected before
		// any SQL is made.
		if (builderRanges.size() == 0) {
			throw new ElasticsearchParseException("ranges not set on aggregation {}.", builder.getName());
		}

		if (builder.script() != null) {
			throw new ElasticsearchParseException("The [script] parameter is not supported on virtual indices.");
		}

		// Each builder range is wrapped once here and reused by both query building and result
		// reading.
		for (RangeAggregator.Range range : builder.ranges()) {
			ranges.add(new ConnectorRange(range));
		}
		this.aggregationBuilder = builder;
	}

	@Override
	RexNode fieldExpression(BuilderContext builderContext) {
		return builderContext.fieldRef(aggregationBuilder.field());
	}

	@Override
	RexNode bucketPredicate(ConnectorBucket bucket, BuilderContext builderContext) {
		// Turns one range bucket into a filter on the field; any other bucket type throws.
		if (bucket instanceof ConnectorRangeBucket) {
			ConnectorRangeBucket rangeBucket = (ConnectorRangeBucket) bucket;
			RexNode predicate = rangePredicate(rangeBucket.range(), builderContext);
			return builderContext.relBuilder().and(predicate);
		} else {
			throw new ElasticsearchException("Expected a ConnectorDateRangeBucket instance.");
		}
	}

	/**
	 * Builds the row test for one range: from is inclusive (>=) and to is exclusive (<). For
	 * {from: 10, to: 20}, 10 matches and 20 does not; an open end adds no bound.
	 */
	private RexNode rangePredicate(ConnectorRange range, BuilderContext builderContext) {
		RexNode fieldRex = builderContext.fieldRef(aggregationBuilder.field());
		RelBuilder relBuilder = builderContext.relBuilder();
		RexNode condFrom = null;
		RexNode condTo = null;
		if (range.from() != null) {
			condFrom = relBuilder.call(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL, fieldRex, builderContext.literal(range.from()));
		}
		if (range.to() != null) {
			condTo = relBuilder.call(SqlStdOperatorTable.LESS_THAN, fieldRex, builderContext.literal(range.to()));
		}
		if (condFrom != null && condTo != null) {
			return relBuilder.and(condFrom, condTo);
		} else if (condFrom == null && condTo == null) {
			return relBuilder.literal(true);
		} else {
			return condFrom != null ? condFrom : condTo;
		}
	}

	@Override
	RelNode buildQuery(@Nullable Integer uid) {
		BuilderContext builderContext = builderContext();
		ConnectorRelBuilder relBuilder = builderContext.relBuilder();
		RangeAggregationBuilder rangeBuilder = aggregationBuilder;
		List<RelBuilder.AggCall> metricCalls = new ArrayList<>();
		int counter = 0;
		for (ConnectorRange range : ranges) {
			counter++;
			List<RexNode> caseOperands = new ArrayList<>();
			RexNode caseExpression = rangePredicate(range, builderContext);
			caseOperands.add(caseExpression);
			// CASE WHEN predicate THEN 1 ELSE NULL: COUNT skips NULLs, so the count column holds
			// only the rows inside the range.
			caseOperands.add(builderContext.literal(Long.valueOf(1)));
			caseOperands.add(builderContext.literal(null));

			RexNode caseClause = relBuilder.call(SqlStdOperatorTable.CASE, caseOperands.toArray(new RexNode[0]));

			// For field "price" the ranges get aliases "price_1", "price_2", and so on;
			// readBuckets looks the counts up by these names.
			String alias = String.format("%s_%d", rangeBuilder.field(), counter);
			metricCalls.add(relBuilder.count(false, alias, caseClause));

			for (AggregationTranslator context : subAggregations()) {
				// The sub-aggregation metric gets the range predicate and counter so it covers
				// only rows of this range.
				metricCalls.add(BuilderContext.metricFor(builderContext, context.aggregation(), caseExpression, counter));
			}
		}
		// An empty group key aggregates the whole input into exactly one row.
		relBuilder.aggregate(relBuilder.groupKey(), metricCalls.toArray(new RelBuilder.AggCall[0]));
		return relBuilder.build();
	}

	@Override
	ColumnContext readContext(ResultSet resultSet) throws SQLException {
		ResultSetMetaData metadata = resultSet.getMetaData();
		// Column 1 is the count of the first range.
		int aggColumnIndex = 1;
		return new ColumnContext(metadata.getColumnType(aggColumnIndex), aggColumnIndex);
	}

	@Override
	ImmutableList<ConnectorBucket> readBuckets(ColumnContext resultSetContext, ResultSet resultSet, ResultSetProcessor resultSetProcessor)
			throws SQLException {

		// The SQL type of the field picks how range bounds are printed in bucket keys.
		int aggJdbcType = builderContext().fieldRef(aggregationBuilder.field()).getType().getSqlTypeName().getJdbcOrdinal();

		List<ConnectorBucket> buckets = new ArrayList<>();
		String numFormat;
		// Floating-point fields print one decimal and others none: range 10 to 20 gives key
		// "10.0-20.0" on a DOUBLE field and "10-20" on an INTEGER field.
		if (aggJdbcType == Types.DOUBLE || aggJdbcType == Types.FLOAT || aggJdbcType == Types.REAL) {
			numFormat = "%.1f";
		} else {
			numFormat = "%.0f";
		}
		int counter = 0;
		for (ConnectorRange range : ranges) {
			counter++;

			Map<String, InternalAggregation> subAggregations = new HashMap<>();

			String key;
			Double from = range.from();
			Double to = range.to();

			Double safeFrom;
			Double safeTo;

			// Missing bounds become infinities for the bucket's numeric from and to, while the key
			// below uses "*" instead.
			if (from == null) {
				safeFrom = Double.NEGATIVE_INFINITY;
			} else {
				safeFrom = from.doubleValue();
			}

			if (to == null) {
				safeTo = Double.POSITIVE_INFINITY;
			} else {
				safeTo = to.doubleValue();
			}

			// Locale.US keeps a dot as decimal mark whatever the default locale.
			if (from != null && to != null) {
				key = String.format(Locale.US, numFormat + "-" + numFormat, from, to);
			} else if (from != null) {
				key = String.format(Locale.US, numFormat + "-*", from);
			} else if (to != null) {
				key = String.format(Locale.US, "*-" + numFormat, to);
			} else {
				key = "*-*";
			}

			for (AggregationTranslator subAggregation : subAggregations()) {
				String subAggName = subAggregation.aggregation().getName();
				String subAggAlias = String.format("%s_%d", subAggName, counter);
				// Sub-aggregation columns are named after the sub-aggregation plus the counter,
				// e.g. "avg_price_1"; a SQL NULL is stored as a null value rather than 0.
				double subAggValue = resultSet.getDouble(subAggAlias);
				subAggregations.put(subAggName, new ConnectorNumericMetric(subAggName,
						resultSet.wasNull() ? null : Double.valueOf(subAggValue), subAggregation.metadata()));
			}

			// Same alias as in buildQuery, so the count is the one computed for this range.
			String alias = String.format("%s_%d", aggregationBuilder.field(), counter);
			ConnectorRangeBucket bucket = new ConnectorRangeBucket(range, safeFrom, safeTo, key, resultSet.getLong(alias), subAggregations);
			buckets.add(bucket);

		}
		return ImmutableList.copyOf(buckets);
	}

	@Override
	AggregationResult toResult(ImmutableList<ConnectorBucket> buckets) {
		AggregationResult aggregationResult = new AggregationResult();
		ConnectorInternalRange aggResult = new ConnectorInternalRange(aggregationBuilder.getName(), buckets, aggregationBuilder.keyed(),
				metadata());
		aggregationResult.setBuckets(buckets);
		aggregationResult.setAggregation(aggResult);
		return aggregationResult;
	}

	@Override
	AggregationResult execute(Logger logger, ResultSetProcessor resultSetProcessor) throws SQLException {
		List<ConnectorBucket> buckets = new ArrayList<>();

		// No null direction is passed when rendering SQL, since this query has no sort.
		String sqlQuery = queryContext.toSql(buildQuery(null), null);

		try (Connection connection = queryContext.openConnection()) {
			try (Statement statement = queryContext.createStatement(connection)) {
				queryContext.executeQuery(statement, sqlQuery);
				try (ResultSet resultSet = statement.getResultSet()) {
					ColumnContext resultSetContext = readContext(resultSet);
					// The aggregate yields one row; if none comes back, no buckets are produced
					// and the result is empty.
					if (resultSet.next()) {
						buckets.addAll(readBuckets(resultSetContext, resultSet, resultSetProcessor));
					}
				}
			}
		}
		return toResult(ImmutableList.copyOf(buckets));
	}
}
