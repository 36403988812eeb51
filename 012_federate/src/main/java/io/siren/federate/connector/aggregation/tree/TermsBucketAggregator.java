/*
 * Translates an Elasticsearch terms aggregation into a grouped SQL query. It groups by the field,
 * or by COALESCE with the missing value, counts each group and adds one metric per
 * sub-aggregation, then sorts by the configured order and limits to size. Size and order are
 * obtained by serializing the builder to JSON and reading the map back. executeAggregation runs
 * the query and calls fetchBuckets once per result row, producing one bucket per group. Column
 * aliases tie building and reading together: keyAlias() names the key, the aggregation name names
 * the count, and each sub-aggregation's name names its metric.
 */
package io.siren.federate.connector.aggregation.tree;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.common.BuilderContext;
import io.siren.federate.connector.common.DateFormatter;
import io.siren.federate.connector.common.NodeBuilder;
import io.siren.federate.connector.common.QueryContext;
import io.siren.federate.connector.common.ResultSetProcessor;
import io.siren.federate.connector.common.Defaults;
import io.siren.federate.connector.common.PredicateSet;
import io.siren.federate.connector.index.ConnectorIndex;
import io.siren.federate.connector.aggregation.ConnectorBucket;
import io.siren.federate.connector.aggregation.SingleValueMetric;
import io.siren.federate.connector.aggregation.TermsAggregationResult;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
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
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

class TermsBucketAggregator extends AggregationNode {

    private final TermsAggregationBuilder termsBuilder;

    TermsBucketAggregator(QueryContext queryContext, PredicateSet filterContext,
                          ConnectorIndex index, TermsAggregationBuilder builder,
                          AggregationNode parent) {
        super(queryContext, filterContext, index, builder, parent);
        termsBuilder = builder;
    }

    @Override
    RexNode createChildContext(BuilderContext builderContext) {
        return builderContext.fieldRef(termsBuilder.field());
    }

    @Override
    RelNode toRelNode(@Nullable Integer uid) {
        BuilderContext builderContext = createBuilderContext();
        NodeBuilder relBuilder = builderContext.getNodeBuilder();
        int size;
        List<Map<String, String>> orderSpecs;
        try {
            // This is a hack so we do not have to parse the options ourselves: serialize the aggregation builder
            // and read it back as a general map.
            XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
            // Wrapping in an object makes the output {name: {type: {...}}}, which the two lookups
            // below unwrap in that order.
            jsonBuilder.startObject();
            termsBuilder.toXContent(jsonBuilder, ToXContent.EMPTY_PARAMS);
            jsonBuilder.endObject();

            Map<String, Object> parsed = XContentHelper.convertToMap(BytesReference.bytes(jsonBuilder),
                    true, XContentType.JSON).v2();
            @SuppressWarnings("unchecked") Map<String, Object> agg = (Map<String, Object>) parsed.get(termsBuilder.getName());
            @SuppressWarnings("unchecked") Map<String, Object> aggConfig = (Map<String, Object>) agg.get(termsBuilder.getType());
            // This size becomes the fetch count of the LIMIT applied after sorting.
            size = (Integer) aggConfig.get("size");
            Object order = aggConfig.get("order");
            // Order may serialize either as one object or as a list of objects; both are
            // normalised into a list of maps.
            if (order instanceof List) {
                //noinspection unchecked
                orderSpecs = (List<Map<String, String>>) aggConfig.get("order");
            } else {
                //noinspection unchecked
                orderSpecs = Collections.singletonList((Map<String, String>) aggConfig.get("order"));
            }
        } catch (IOException e) {
            throw new ElasticsearchParseException("Could not parse terms aggregation {}", e, termsBuilder.getName());
        }

        List<RelBuilder.AggCall> metricCalls = new ArrayList<>();
        // The count column is aliased with the aggregation name, which the _count sort and
        // fetchBuckets both rely on.
        metricCalls.add(relBuilder.count(false, termsBuilder.getName()));
        getSubContexts().forEach(subAggregation ->
                metricCalls.add(BuilderContext.createMetricCall(builderContext, subAggregation.getAggregationBuilder())));

        RelBuilder.GroupKey groupKey;
        RexNode groupKeyCoalesceRex, groupKeyAlias;
        // Without a missing value, rows with a NULL field are filtered out and form no group. With
        // one, COALESCE folds NULLs into that value's group, merging with rows that already hold it.
        if (termsBuilder.missing() == null) {
            // The filter is added before the aggregate, so it drops source rows whose field is
            // NULL rather than filtering groups.
            relBuilder.filter(relBuilder.isNotNull(builderContext.fieldRef(termsBuilder.field())));
            groupKeyAlias = relBuilder.alias(builderContext.fieldRef(termsBuilder.field()), keyAlias());
            groupKey = relBuilder.groupKey(groupKeyAlias);
        } else {
            RexNode groupKeyCoalesceField = builderContext.fieldRef(termsBuilder.field());
            RexNode groupKeyCoalesceLiteral = builderContext.missingValueLiteral(groupKeyCoalesceField,
                    termsBuilder.missing(), null, null, null);
            groupKeyCoalesceRex = relBuilder.call(SqlStdOperatorTable.COALESCE, groupKeyCoalesceField,
                    groupKeyCoalesceLiteral);
            groupKeyAlias = relBuilder.alias(groupKeyCoalesceRex, keyAlias());
            groupKey = relBuilder.groupKey(groupKeyAlias);
        }

        // When a uid is given, MAX of that constant adds a _siren_uid_ column carrying it on every
        // group row; executeAggregation passes null, so that path omits it.
        if (uid != null) {
            metricCalls.add(builderContext.getNodeBuilder().max("_siren_uid_", builderContext.literal(uid)));
        }
        relBuilder.aggregate(groupKey, metricCalls.toArray(new RelBuilder.AggCall[0]));

        List<RexNode> sortOperands = new ArrayList<>();
        // Each map entry is field name to direction: _key maps to the key alias, _count to the
        // count alias, and any other name is used as is. For an aggregation named tags, [{_count:
        // desc}, {_key: asc}] gives ORDER BY tags DESC, tags_key.
        for (Map<String, String> orderSpec : orderSpecs) {
            orderSpec.forEach((fieldName, direction) -> {
                String sortFieldName = fieldName;
                if (fieldName.equals("_key")) {
                    sortFieldName = keyAlias();
                } else if (fieldName.equals("_count")) {
                    sortFieldName = termsBuilder.getName();
                }
                // Any direction other than exactly "desc" sorts ascending.
                if (direction.equals("desc")) {
                    sortOperands.add(relBuilder.desc(relBuilder.field(sortFieldName)));
                } else {
                    sortOperands.add(relBuilder.field(sortFieldName));
                }
            });
        }
        // With no order entries the sort is skipped, and only the limit applies.
        if (sortOperands.size() > 0) {
            relBuilder.sort(sortOperands);
        }
        // In Calcite a non-positive offset skips no rows, so this keeps only the first size
        // groups.
        relBuilder.limit(-1, size);
        return relBuilder.build();
    }

    @Override
    int getAggregationColumn(ResultSetProcessor resultSetProcessor) {
        String termAlias = keyAlias();
        int column = resultSetProcessor.getColumnIndex(termAlias);
        // A non-positive index means the key alias is absent from the result set.
        if (column <= 0) {
            throw new ElasticsearchException("Could not find aggregation {} in JDBC ResultSet", aggregationBuilder.getName());
        }
        return column;
    }

    @Override
    ImmutableList<ConnectorBucket> fetchBuckets(int aggregationColumn, ResultSetProcessor resultSetProcessor) throws SQLException {
        ResultSet resultSet = resultSetProcessor.getResultSet();
        // Metrics come from the current row, which the caller has already advanced with next().
        Map<String, InternalAggregation> metricSubAggregations = new HashMap<>();
        for (AggregationNode subAggregation : getSubContexts()) {
            String subAggName = subAggregation.getAggregationBuilder().getName();
            metricSubAggregations.put(subAggName,
                    new SingleValueMetric(subAggName,
                            resultSet.getDouble(subAggName), subAggregation.getMetadata()));
        }

        Object bucketKey = resultSetProcessor.getBucketKey(aggregationColumn);
        String keyAsString = null;
        // Boolean keys become 1 or 0 with "true"/"false" as text, and Timestamp keys become epoch
        // millis with text formatted in the default zone. Any other key is kept as returned, with
        // null text.
        if (bucketKey instanceof Boolean) {
            keyAsString = bucketKey.toString();
            bucketKey = (Boolean) bucketKey ? 1 : 0;
        } else if (bucketKey instanceof Timestamp) {
            long epochMillis = ((Timestamp) bucketKey).getTime();
            keyAsString = DateFormatter.format(((Timestamp) bucketKey).getTime(), Defaults.ZONE.getId(),
                    DateTimeFormats.DATE_FORMAT);
            bucketKey = epochMillis;
        }

        return ImmutableList.of(new ConnectorBucket(bucketKey,
                resultSet.getLong(aggregationBuilder.getName()), keyAsString,
                metricSubAggregations));
    }

    @Override
    AggregationResult buildResult(ImmutableList<ConnectorBucket> buckets) {
        AggregationResult aggregationResult = new AggregationResult();
        TermsAggregationResult aggResult = new TermsAggregationResult(
                aggregationBuilder.getName(), buckets, getMetadata());

        aggregationResult.addBuckets(buckets);
        aggregationResult.setAggregation(aggResult);
        return aggregationResult;
    }

    @Override
    AggregationResult executeAggregation(Logger logger, ResultSetProcessor sourceResultSetProcessor) throws SQLException {
        List<ConnectorBucket> buckets = new ArrayList<>();
        // Nulls direction is left unspecified, so NULL placement in the sort follows the generated
        // SQL dialect.
        String sqlQuery = queryContext.generateSql(toRelNode(null), RelFieldCollation.NullDirection.UNSPECIFIED,
                getCalciteContext().getSqlDialect());

        try (Connection connection = queryContext.getConnection()) {
            try (Statement statement = queryContext.createStatement(connection)) {
                queryContext.execute(statement, sqlQuery);
                try (ResultSet resultSet = statement.getResultSet()) {
                    // The processor and key column are resolved once, before iterating; each row
                    // then yields one bucket, and an empty result gives no buckets.
                    ResultSetProcessor resultSetProcessor = sourceResultSetProcessor.createProcessor(resultSet);
                    int aggregationColumn = getAggregationColumn(resultSetProcessor);
                    while (resultSet.next()) {
                        buckets.addAll(fetchBuckets(aggregationColumn, resultSetProcessor));
                    }
                }
            }
        }
        return buildResult(ImmutableList.copyOf(buckets));
    }

    protected String keyAlias() {
        // For example, an aggregation named tags gets the key column alias tags_key.
        return termsBuilder.getName().concat("_key");
    }
}
