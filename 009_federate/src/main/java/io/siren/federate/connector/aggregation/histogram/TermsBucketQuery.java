/*
 * Translates a terms aggregation on a virtual index into a grouped SQL query and turns each result
 * row into one bucket. buildQuery reads size and order from the builder's JSON form, groups on the
 * field under the alias from termAlias, counts rows under the aggregation's name, sorts and
 * limits. execute renders that plan to SQL, finds the key column once with readContext and then
 * calls readBuckets for every row. The key alias and the count column name are shared between plan
 * building and result reading, so changing one side requires the other to match.
 */
package io.siren.federate.connector.aggregation.histogram;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.index.VirtualIndex;
import io.siren.federate.connector.query.BuilderContext;
import io.siren.federate.connector.query.ConnectorRelBuilder;
import io.siren.federate.connector.query.DateKeyFormatter;
import io.siren.federate.connector.query.FilterContext;
import io.siren.federate.connector.query.QueryContext;
import io.siren.federate.connector.query.QuerySettings;
import io.siren.federate.connector.query.ResultSetProcessor;
import io.siren.federate.connector.query.aggregation.ConnectorBucket;
import io.siren.federate.connector.query.aggregation.internal.ConnectorInternalTerms;
import io.siren.federate.connector.query.aggregation.internal.ConnectorNumericMetric;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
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
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

/**
 * A translator for a {@code terms} aggregation. This translator creates a
 * RelNode:
 *
 * 1. A group by operation with the terms entry as grouping expression. 2. A
 * count column for the terms count. 3. A sort operation handling the 'order'
 * clause, if present. 4. A limit operation handling the 'size' clause.
 */
class TermsBucketQuery extends AggregationTranslator {

	/**
	 * Source of the field, missing value, name and type, and through its JSON form, of size and
	 * order.
	 */
	private final TermsAggregationBuilder termsBuilder;

	TermsBucketQuery(QueryContext queryContext, FilterContext filterContext, VirtualIndex index,
			TermsAggregationBuilder builder, AggregationTranslator parent) {
		super(queryContext, filterContext, index, builder, parent);
		this.termsBuilder = builder;
	}

	@Override
	RexNode fieldExpression(BuilderContext builderContext) {
		return builderContext.fieldRef(termsBuilder.field());
	}

	@Override
	RelNode buildQuery(@Nullable Integer uid) {
		BuilderContext builderContext = builderContext();
		ConnectorRelBuilder relBuilder = builderContext.relBuilder();

		int size;
		List<Map<String, String>> orderSpecs;
		try {
			// size and order are taken from the builder's JSON rendering, shaped {name: {type:
			// {size, order, ...}}}, and read back as a map.
			XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
			jsonBuilder.startObject();
			termsBuilder.toXContent(jsonBuilder, ToXContent.EMPTY_PARAMS);
			jsonBuilder.endObject();

			Map<String, Object> parsed = XContentHelper.convertToMap(jsonBuilder.bytes(), true, XContentType.JSON).v2();
			@SuppressWarnings("unchecked")
			Map<String, Object> agg = (Map<String, Object>) parsed.get(termsBuilder.getName());
			@SuppressWarnings("unchecked")
			Map<String, Object> aggConfig = (Map<String, Object>) agg.get(termsBuilder.getType());
			size = (Integer) aggConfig.get("size");
			// order is a list of single-entry maps, e.g. [{"_count": "desc"}, {"_key": "asc"}].
			orderSpecs = (List<Map<String, String>>) aggConfig.get("order");
		} catch (IOException e) {
			throw new ElasticsearchParseException("Could not parse terms aggregation {}", e,
					termsBuilder.getName());
		}

		List<RelBuilder.AggCall> metricCalls = new ArrayList<>();

		// Add count aggregation
		metricCalls.add(relBuilder.count(false, termsBuilder.getName()));

		subAggregations().forEach(subAggregation -> {
			// One metric column per sub-aggregation, aggregated within each term group.
			metricCalls.add(BuilderContext.metricFor(builderContext, subAggregation.aggregation()));
		});
		RelBuilder.GroupKey groupKey = null;
		// Without a missing value, rows whose field is null are filtered out and form no group.
		// With one, COALESCE folds those rows into the missing-value bucket.
		if (termsBuilder.missing() == null) {
			relBuilder.filter(relBuilder.isNotNull(builderContext.fieldRef(termsBuilder.field())));
			RexNode groupKeyAlias = relBuilder.alias(builderContext.fieldRef(termsBuilder.field()), termAlias());
			groupKey = relBuilder.groupKey(groupKeyAlias);
		} else {
			RexNode groupKeyCoalesceField = builderContext.fieldRef(termsBuilder.field());
			RexNode groupKeyCoalesceLiteral = builderContext.literal(groupKeyCoalesceField, termsBuilder.missing(),
					null, null, null);
			RexNode groupKeyCoalesceRex = relBuilder.call(SqlStdOperatorTable.COALESCE, groupKeyCoalesceField,
					groupKeyCoalesceLiteral);
			RexNode groupKeyAlias = relBuilder.alias(groupKeyCoalesceRex, termAlias());
			groupKey = relBuilder.groupKey(groupKeyAlias);
		}

		// When a uid is given, every group carries the same constant so its query can be
		// recognised from the rows.
		if (uid != null) {
			// add the query uid as a MAX aggregation column
			metricCalls.add(builderContext.relBuilder().max("_siren_uid_", builderContext.literal(uid)));
		}

		// Aggregation must come after the null filter and before the sort, as the sort refers to
		// the aggregate's output columns.
		relBuilder.aggregate(groupKey, metricCalls.toArray(new RelBuilder.AggCall[0]));

		// Handle ordering
		List<RexNode> sortOperands = new ArrayList<>();
		// "_term" or "_key" sorts on the key alias and "_count" on the count column. Any other name
		// is used directly as a column name, such as a sub-aggregation. Any direction other than
		// "desc" sorts ascending.
		for (Map<String, String> orderSpec : orderSpecs) {
			orderSpec.forEach((fieldName, direction) -> {
				String sortFieldName = fieldName;
				if (fieldName.equals("_term") || fieldName.equals("_key")) {
					sortFieldName = termAlias();
				} else if (fieldName.equals("_count")) {
					sortFieldName = termsBuilder.getName();
				}
				if (direction.equals("desc")) {
					sortOperands.add(relBuilder.desc(relBuilder.field(sortFieldName)));
				} else {
					sortOperands.add(relBuilder.field(sortFieldName));
				}
			});
		}
		// With no order entries the rows keep whatever order the database returns.
		if (sortOperands.size() > 0) {
			relBuilder.sort(sortOperands);
		}
		// Offset -1 skips no rows and size caps the bucket count; size 10 keeps at most ten terms
		// after sorting.
		relBuilder.limit(-1, size);
		return relBuilder.build();
	}

	@Override
	ColumnContext readContext(ResultSet resultSet) throws SQLException {

		String termAlias = termAlias();

		ResultSetMetaData metadata = resultSet.getMetaData();
		// Sentinels meaning the key column has not been found yet.
		int aggJdbcType = -1;
		int aggColumnIndex = 0;

		for (int c = 1; c <= metadata.getColumnCount(); ++c) {
			String columnName = metadata.getColumnLabel(c);
			// Columns are matched by label, which is the alias set in buildQuery; if several
			// match, the last one wins.
			if (columnName.equals(termAlias)) {
				aggJdbcType = metadata.getColumnType(c);
				aggColumnIndex = c;
			}
		}
		// Without the key column no bucket keys can be read, so the query result is rejected.
		if (aggColumnIndex == 0 || aggJdbcType == -1) {
			throw new ElasticsearchException("Could not find aggregation {} in JDBC ResultSet", aggregation.getName());
		}
		return new ColumnContext(aggJdbcType, aggColumnIndex);
	}

	@Override
	ImmutableList<ConnectorBucket> readBuckets(ColumnContext resultSetContext, ResultSet resultSet,
			ResultSetProcessor resultSetProcessor) throws SQLException {
		// Sub-aggregation columns are read by the sub-aggregation's name from the current row.
		Map<String, InternalAggregation> metricSubAggregations = new HashMap<>();
		for (AggregationTranslator subAggregation : subAggregations()) {
			String subAggName = subAggregation.aggregation().getName();
			metricSubAggregations.put(subAggName, new ConnectorNumericMetric(subAggName,
					Double.valueOf(resultSet.getDouble(subAggName)), subAggregation.metadata()));
		}
		// The key is read with the column type found once in readContext, not per row.
		Object bucketKey = resultSetProcessor.readKey(resultSet, Integer.valueOf(resultSetContext.jdbcType()),
				resultSetContext.columnIndex());
		String keyAsString = null;

		// Boolean keys become 1 or 0 with "true" or "false" as text; a timestamp key becomes epoch
		// milliseconds with a date string in the configured zone; other keys keep their value and
		// no string.
		if (bucketKey instanceof Boolean) {
			keyAsString = bucketKey.toString();
			bucketKey = ((Boolean) bucketKey) ? 1 : 0;
		} else if (bucketKey instanceof Timestamp) {
			keyAsString = DateKeyFormatter.format(((Timestamp) bucketKey).getTime(), QuerySettings.zone.getId(),
					SearchActionListener.formatter);
			bucketKey = ((Timestamp) bucketKey).getTime();
		}
		// One row yields exactly one bucket, whose doc count is the column named after the
		// aggregation.
		return ImmutableList.of(new ConnectorBucket(bucketKey, resultSet.getLong(aggregation.getName()), keyAsString,
				metricSubAggregations));
	}

	@Override
	AggregationResult toResult(ImmutableList<ConnectorBucket> buckets) {
		AggregationResult aggregationResult = new AggregationResult();
		// Wraps the buckets, in result-set order, into a terms result carrying this aggregation's
		// metadata.
		ConnectorInternalTerms aggResult = new ConnectorInternalTerms(aggregation.getName(), buckets, metadata());
		aggregationResult.setBuckets(buckets);
		aggregationResult.setAggregation(aggResult);
		return aggregationResult;
	}

	@Override
	AggregationResult execute(Logger logger, ResultSetProcessor resultSetProcessor) throws SQLException {
		List<ConnectorBucket> buckets = new ArrayList<>();

		// Null ordering is left unspecified when rendering SQL, so the database's own default
		// applies.
		String sqlQuery = queryContext.toSql(buildQuery(null), RelFieldCollation.NullDirection.UNSPECIFIED);

		try (Connection connection = queryContext.openConnection()) {
			try (Statement statement = queryContext.createStatement(connection)) {
				queryContext.executeQuery(statement, sqlQuery);
				try (ResultSet resultSet = statement.getResultSet()) {
					ColumnContext resultSetContext = readContext(resultSet);
					// Each row of the grouped result is one term, so all rows are read, unlike the
					// single-row range query.
					while (resultSet.next()) {
						buckets.addAll(readBuckets(resultSetContext, resultSet, resultSetProcessor));
					}
				}
			}
		}
		return toResult(ImmutableList.copyOf(buckets));
	}

	/**
	 * For aggregation "genres" the key alias is "genres_key"; buildQuery, the "_key" sort and
	 * readContext all depend on this name.
	 */
	protected String termAlias() {
		return termsBuilder.getName().concat("_key");
	}

}
