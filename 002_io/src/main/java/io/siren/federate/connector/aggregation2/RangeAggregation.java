/*
 * Runs an Elasticsearch range aggregation on a virtual index as one SQL aggregate query with no
 * group key. Each configured range becomes a COUNT over a CASE expression, plus one conditional
 * aggregate per sub-aggregation, all aliased with the range's 1-based position. queryParent builds
 * and runs that SQL, reads the single result row, and has fetchBuckets turn each range into a
 * RangeBucket with a formatted key, its count and its sub-aggregation values. The order of the
 * ranges list ties the aliases written in buildRelNode to the aliases read back in fetchBuckets.
 * bucketCondition exposes the same range predicate for a given bucket.
 */
package io.siren.federate.connector.aggregation2;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.aggregation.Bucket;
import io.siren.federate.connector.aggregation.DoubleRange;
import io.siren.federate.connector.aggregation.RangeBucket;
import io.siren.federate.connector.jdbc.aggregation.result.MetricValue;
import io.siren.federate.connector.jdbc.aggregation.result.RangeAggregationResult;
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

class RangeAggregation extends AggregationContext {

	private final RangeAggregationBuilder rangeAggregation;
	/**
	 * Filled once in the constructor in declaration order; a range's 1-based position here becomes
	 * its column alias suffix.
	 */
	private final List<DoubleRange> ranges = new ArrayList<>();

	RangeAggregation(final JdbcQueryContext queryContext, final JoinConditions filterContext, final VirtualIndex index,
			final RangeAggregationBuilder aggregation, final AggregationContext parent) {
		super(queryContext, filterContext, index, aggregation, parent);

		final List<RangeAggregator.Range> ranges = aggregation.ranges();
		// An aggregation with no ranges fails at construction, with its name in the message.
		if (ranges.size() == 0) {
			throw new ElasticsearchParseException("ranges not set on aggregation {}.", aggregation.getName());
		}
		if (aggregation.script() != null) {
			throw new ElasticsearchParseException("The [script] parameter is not supported on virtual indices.");
		}
		for (final RangeAggregator.Range range : aggregation.ranges()) {
			this.ranges.add(new DoubleRange(range));
		}
		this.rangeAggregation = aggregation;
	}

	@Override
	RexNode toRexNode(final VirtualIndexContext builderContext) {
		return builderContext.field(rangeAggregation.field());
	}

	@Override
	RexNode bucketCondition(final Bucket bucket, final VirtualIndexContext builderContext) {
		// Any bucket other than a RangeBucket is rejected with an exception.
		if (!(bucket instanceof RangeBucket)) {
			throw new ElasticsearchException("Expected a ConnectorDateRangeBucket instance.");
		}
		final RangeBucket rangeBucket = (RangeBucket) bucket;
		final RexNode predicate = rangePredicate(rangeBucket.getRange(), builderContext);
		return builderContext.getRelBuilder().and(predicate);
	}

	/**
	 * Ranges are half-open: from is inclusive and to is exclusive. With only one bound set, that
	 * single comparison is returned. With neither set, the result is a TRUE literal.
	 */
	private RexNode rangePredicate(final DoubleRange range, final VirtualIndexContext builderContext) {
		final RexNode fieldRex = builderContext.field(rangeAggregation.field());

		final RelBuilder relBuilder = builderContext.getRelBuilder();

		RexNode condFrom = null;
		RexNode condTo = null;

		if (range.getFrom() != null) {
			condFrom = relBuilder.call(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL, fieldRex,
					builderContext.literal(range.getFrom()));
		}

		if (range.getTo() != null) {
			condTo = relBuilder.call(SqlStdOperatorTable.LESS_THAN, fieldRex, builderContext.literal(range.getTo()));
		}

		// Range from 10 to 20 gives field >= 10 AND field < 20; from 10 alone gives just field >=
		// 10.
		if (condFrom != null && condTo != null) {
			return relBuilder.and(condFrom, condTo);
		}
		if (condFrom == null && condTo == null) {
			return relBuilder.literal(true);
		}

		return condFrom != null ? condFrom : condTo;
	}

	@Override
	RelNode buildRelNode(final @Nullable Integer uid) {
		final VirtualIndexContext builderContext = newRelContext();
		final SimplifyingRelBuilder relBuilder = builderContext.getRelBuilder();

		final RangeAggregationBuilder rangeBuilder = rangeAggregation;

		final List<RelBuilder.AggCall> metricCalls = new ArrayList<>();
		// Incremented before use, so suffixes start at 1; fetchBuckets counts the same way over
		// the same list, so both sides agree on each alias.
		int counter = 0;
		for (final DoubleRange range : ranges) {
			counter++;

			final List<RexNode> caseOperands = new ArrayList<>();
			final RexNode caseExpression = rangePredicate(range, builderContext);
			caseOperands.add(caseExpression);

			// then
			caseOperands.add(builderContext.literal(1L));

			// else
			caseOperands.add(builderContext.literal(null));

			// CASE WHEN predicate THEN 1 ELSE NULL END; COUNT skips nulls, so only rows inside the
			// range are counted. Field values 5, 12 and 25 with range 10 to 20 give NULL, 1, NULL,
			// so the count is 1.
			final RexNode caseClause = relBuilder.call(SqlStdOperatorTable.CASE, caseOperands.toArray(new RexNode[] {}));
			// For field "price", the second range is counted under "price_2", the alias
			// fetchBuckets reads.
			final String alias = String.format("%s_%d", rangeBuilder.field(), counter);
			metricCalls.add(relBuilder.count(false, alias, caseClause));

			// Each sub-aggregation gets a conditional aggregate built from the same predicate and
			// counter, so every range has its own metric columns.
			for (final AggregationContext context : getSubContexts()) {
				metricCalls.add(VirtualIndexContext.buildCaseAggCall(builderContext, context.getAggregationBuilder(),
						caseExpression, counter));
			}
		}

		// An empty group key folds all input rows into one row that holds every range's count and
		// metric columns.
		relBuilder.aggregate(relBuilder.groupKey(), metricCalls.toArray(new RelBuilder.AggCall[] {}));

		return relBuilder.build();
	}

	@Override
	int getAggregationColumn(final ResultSetProcessor resultSetProcessor) {
		// The single result row carries no key column, so column 1 is the first range's count.
		return 1;
	}

	@Override
	ImmutableList<Bucket> fetchBuckets(final int aggregationColumn, final ResultSetProcessor resultSetProcessor)
			throws SQLException {
		final ResultSet resultSet = resultSetProcessor.getResultSet();

		// The field's JDBC type, taken from a fresh rel context, decides only how keys are
		// formatted.
		final int aggJdbcType = newRelContext().field(rangeAggregation.field()).getType().getSqlTypeName().getJdbcOrdinal();
		final List<Bucket> buckets = new ArrayList<>();

		final String numFormat;
		// Floating field types show one decimal in keys and other types show none. Range 10 to 20
		// gives "10.0-20.0" for DOUBLE but "10-20" for INTEGER. Locale.US keeps '.' as the decimal
		// separator.
		if (aggJdbcType == Types.REAL || aggJdbcType == Types.FLOAT || aggJdbcType == Types.DOUBLE) {
			numFormat = "%.1f";
		} else {
			numFormat = "%.0f";
		}

		int counter = 0;
		for (final DoubleRange range : ranges) {
			counter++;

			final Map<String, InternalAggregation> subAggregations = new HashMap<>();

			final Double from = range.getFrom();
			final Double to = range.getTo();

			// Open bounds become infinities for the bucket's numeric from and to, while the key
			// shows "*".
			final Double safeFrom = from == null ? Double.NEGATIVE_INFINITY : from;
			final Double safeTo = to == null ? Double.POSITIVE_INFINITY : to;

			final String key;
			// For an INTEGER field, from 10 alone gives "10-*", to 20 alone gives "*-20", and no
			// bounds give "*-*".
			if (from != null && to != null) {
				key = String.format(Locale.US, numFormat + "-" + numFormat, from, to);
			} else if (from != null) {
				key = String.format(Locale.US, numFormat + "-*", from);
			} else if (to != null) {
				key = String.format(Locale.US, "*-" + numFormat, to);
			} else {
				key = "*-*";
			}

			for (final AggregationContext subAggregation : getSubContexts()) {
				final String subAggName = subAggregation.getAggregationBuilder().getName();
				// Sub-aggregation values are read from columns named subAggName_counter, so the
				// columns built in buildRelNode must carry those names.
				final String subAggAlias = String.format("%s_%d", subAggName, counter);
				subAggregations.put(subAggName, new MetricValue(subAggName, resultSet.getDouble(subAggAlias),
						subAggregation.getMetadata()));
			}
			final String alias = String.format("%s_%d", rangeAggregation.field(), counter);
			// The count is read under the same field_counter alias that buildRelNode gave the
			// range's COUNT.
			final RangeBucket bucket = new RangeBucket(range, safeFrom, safeTo, key, resultSet.getLong(alias),
					subAggregations);
			buckets.add(bucket);
		}

		return ImmutableList.copyOf(buckets);
	}

	@Override
	AggregationResult buildResult(final ImmutableList<Bucket> buckets) {
		final AggregationResult aggregationResult = new AggregationResult();
		// The builder's keyed flag is passed through with the buckets.
		final RangeAggregationResult aggResult = new RangeAggregationResult(rangeAggregation.getName(), buckets,
				rangeAggregation.keyed(), getMetadata());
		aggregationResult.setBuckets(buckets);
		aggregationResult.setAggregation(aggResult);
		return aggregationResult;
	}

	@Override
	AggregationResult queryParent(final Logger logger, final ResultSetProcessor sourceResultSetProcessor)
			throws SQLException {
		final List<Bucket> buckets = new ArrayList<>();

		// No uid is passed, so the query carries no uid column.
		final String sqlQuery = queryContext.toSqlString(buildRelNode(null), null, getVirtualIndex().getName());

		try (final Connection connection = queryContext.openConnection();
				final Statement statement = queryContext.createStatement(connection);) {
			queryContext.executeStatement(statement, sqlQuery);

			try (final ResultSet resultSet = statement.getResultSet()) {
				// Only the first row is read; if the query returns none, the result has no
				// buckets.
				if (resultSet.next()) {
					final ResultSetProcessor resultSetProcessor = sourceResultSetProcessor.withResultSet(resultSet);
					final int aggregationColumn = getAggregationColumn(resultSetProcessor);
					buckets.addAll(fetchBuckets(aggregationColumn, resultSetProcessor));
				}
			}
		}

		return buildResult(ImmutableList.copyOf(buckets));
	}
}
