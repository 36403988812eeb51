/*
 * Runs an Elasticsearch terms aggregation on a virtual index as a SQL GROUP BY query. buildRelNode
 * reads size and order from the builder's JSON form, groups by the field (or by COALESCE with the
 * missing value), counts rows per group under the aggregation's name, adds one aggregate per
 * sub-aggregation, then sorts and limits to size. queryParent runs that SQL, finds the key column
 * by the "<name>_key" alias once, and calls fetchBuckets for each row, each call giving one
 * Bucket. buildResult wraps the collected buckets into a terms result.
 */
package io.siren.federate.connector.aggregation2;

import com.google.common.collect.ImmutableList;

import io.siren.federate.connector.aggregation.Bucket;
import io.siren.federate.connector.jdbc.aggregation.result.MetricValue;
import io.siren.federate.connector.jdbc.aggregation.result.TermsAggregationResult;
import io.siren.federate.connector.jdbc.ElasticSqlUtils;
import io.siren.federate.connector.jdbc.JdbcQueryContext;
import io.siren.federate.connector.jdbc.JoinConditions;
import io.siren.federate.connector.jdbc.ResultSetProcessor;
import io.siren.federate.connector.jdbc.SimplifyingRelBuilder;
import io.siren.federate.connector.jdbc.SirenConstants;
import io.siren.federate.connector.jdbc.VirtualIndexContext;
import io.siren.federate.connector.virtualindex2.VirtualIndex;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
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
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

class TermsAggregation extends AggregationContext {

    private final TermsAggregationBuilder termsAggregation;

    TermsAggregation(final JdbcQueryContext queryContext, final JoinConditions filterContext,
            final VirtualIndex index, final TermsAggregationBuilder termsAggregation,
            final AggregationContext parent) {
        super(queryContext, filterContext, index, termsAggregation, parent);
        this.termsAggregation = termsAggregation;
    }

    @Override
    RexNode toRexNode(final VirtualIndexContext builderContext) {
        return builderContext.field(termsAggregation.field());
    }

    @SuppressWarnings("unchecked")
    @Override
    RelNode buildRelNode(final @Nullable Integer uid) {
        final VirtualIndexContext builderContext = newRelContext();
        final SimplifyingRelBuilder relBuilder = builderContext.getRelBuilder();

        final int size;
        final List<Map<String, String>> orderSpecs;

        // Rendering the builder to JSON and parsing it back gives a map shaped {name: {type:
        // {...}}}, from which size and order are read.
        try {
            final XContentBuilder jsonBuilder = XContentFactory.jsonBuilder();
            jsonBuilder.startObject();
            termsAggregation.toXContent(jsonBuilder, ToXContent.EMPTY_PARAMS);
            jsonBuilder.endObject();

            final Map<String, Object> parsed = XContentHelper
                    .convertToMap(BytesReference.bytes(jsonBuilder), true, XContentType.JSON).v2();
            final Map<String, Object> agg = (Map<String, Object>) parsed.get(termsAggregation.getName());
            final Map<String, Object> aggConfig = (Map<String, Object>) agg.get(termsAggregation.getType());

            // size becomes the row limit applied after sorting.
            size = (Integer) aggConfig.get("size");

            final Object order = aggConfig.get("order");
            // order may hold a list of {field: direction} maps or a single map; both end up as a
            // list, so the sort loop handles one shape.
            if (order instanceof List) {
                orderSpecs = (List<Map<String, String>>) aggConfig.get("order");
            } else {
                orderSpecs = Collections.singletonList((Map<String, String>) aggConfig.get("order"));
            }
        } catch (final IOException e) {
            throw new ElasticsearchParseException("Could not parse terms aggregation {}", e,
                    termsAggregation.getName());
        }

        final List<RelBuilder.AggCall> metricCalls = new ArrayList<>();
        // The per-group count is aliased with the aggregation's name; the "_count" order and
        // fetchBuckets both find it by that name.
        metricCalls.add(relBuilder.count(false, termsAggregation.getName()));
        // fetchBuckets reads each sub-aggregation's value from the column named after that
        // sub-aggregation.
        getSubContexts().forEach(subAggregation -> metricCalls
                .add(VirtualIndexContext.buildAggCall(builderContext, subAggregation.getAggregationBuilder())));

        final RelBuilder.GroupKey groupKey;
        final RexNode groupKeyAlias;
        // Without a missing value, rows with a null field are filtered out and form no group.
        // With one, COALESCE puts them under the missing value, typed from the field.
        if (termsAggregation.missing() == null) {
            relBuilder.filter(relBuilder.isNotNull(builderContext.field(termsAggregation.field())));
            groupKeyAlias = relBuilder.alias(builderContext.field(termsAggregation.field()), getKeyAlias());
            groupKey = relBuilder.groupKey(groupKeyAlias);
        } else {
            final RexNode groupKeyCoalesceField = builderContext.field(termsAggregation.field());
            // The missing value is turned into a literal typed from the field, so COALESCE has
            // matching operand types.
            final RexNode groupKeyCoalesceLiteral = builderContext.buildLiteral(groupKeyCoalesceField,
                    termsAggregation.missing(), null, null, null);
            final RexNode groupKeyCoalesceRex = relBuilder.call(SqlStdOperatorTable.COALESCE, groupKeyCoalesceField,
                    groupKeyCoalesceLiteral);
            groupKeyAlias = relBuilder.alias(groupKeyCoalesceRex, getKeyAlias());
            groupKey = relBuilder.groupKey(groupKeyAlias);
        }

        // queryParent passes null, so this column appears only for callers that supply a uid.
        if (uid != null) {
            // the uid is a constant literal, so its max is the uid itself in every group
            metricCalls.add(builderContext.getRelBuilder().max("_siren_uid_", builderContext.literal(uid)));
        }

        // Under a security manager, SpecialPermission.check requires callers to hold that
        // permission, and doPrivileged runs the aggregate step with this code's own permissions.
        SpecialPermission.check();
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            relBuilder.aggregate(groupKey, metricCalls.toArray(new RelBuilder.AggCall[] {}));
            return null;
        });

        final List<RexNode> sortOperands = new ArrayList<>();
        for (final Map<String, String> orderSpec : orderSpecs) {
            // "_key" maps to the key alias and "_count" to the count column; other names, such as
            // a sub-aggregation's, are used as is. Only "desc" sorts descending, any other
            // direction ascending. Order {"_count": "desc"} sorts by the count column descending.
            orderSpec.forEach((f, d) -> {
                String fieldName = f;
                if (fieldName.equals("_key")) {
                    fieldName = getKeyAlias();
                } else if (fieldName.equals("_count")) {
                    fieldName = termsAggregation.getName();
                }

                if (d.equals("desc")) {
                    sortOperands.add(relBuilder.desc(relBuilder.field(fieldName)));
                } else {
                    sortOperands.add(relBuilder.field(fieldName));
                }
            });
        }

        // With no order entries, no sort is added and the limit applies to unsorted groups.
        if (sortOperands.size() > 0) {
            relBuilder.sort(sortOperands);
        }

        // An offset of -1 means no offset in RelBuilder, so the first size rows are kept.
        relBuilder.limit(-1, size);

        return relBuilder.build();
    }

    @Override
    int getAggregationColumn(final ResultSetProcessor resultSetProcessor) {
        final String termAlias = getKeyAlias();
        final int column = resultSetProcessor.getColumnIndex(termAlias);
        // An index of zero or less is treated as the key column not being found.
        if (column <= 0) {
            throw new ElasticsearchException("Could not find aggregation {} in JDBC ResultSet",
                    aggregationBuilder.getName());
        }
        return column;
    }

    @Override
    ImmutableList<Bucket> fetchBuckets(final int aggregationColumn, final ResultSetProcessor resultSetProcessor)
            throws SQLException {
        final ResultSet resultSet = resultSetProcessor.getResultSet();
        // Metric values come from the current row, one per sub-aggregation name.
        final Map<String, InternalAggregation> metricSubAggregations = new HashMap<>();
        for (final AggregationContext subAggregation : getSubContexts()) {
            final String subAggName = subAggregation.getAggregationBuilder().getName();
            metricSubAggregations.put(subAggName,
                    new MetricValue(subAggName, resultSet.getDouble(subAggName), subAggregation.getMetadata()));
        }

        Object bucketKey = resultSetProcessor.getValue(aggregationColumn);
        final String keyAsString;

        // Boolean keys become 1 or 0 with "true" or "false" as the string key; Timestamp keys
        // become epoch milliseconds with a UTC-formatted string; any other key is kept as is with
        // no string form.
        if (bucketKey instanceof Boolean) {
            keyAsString = bucketKey.toString();
            bucketKey = ((Boolean) bucketKey).booleanValue() ? 1 : 0;
        } else if (bucketKey instanceof Timestamp) {
            final long epochMillis = ((Timestamp) bucketKey).getTime();
            keyAsString = ElasticSqlUtils.formatTimestamp(((Timestamp) bucketKey).getTime(),
                    SirenConstants.UTC_ZONE.getId(), DateMetricAggregation.timestampFormatter);
            bucketKey = epochMillis;
        } else {
            keyAsString = null;
        }

        // Each call turns the current row into exactly one bucket, counted from the column named
        // after the aggregation.
        return ImmutableList
                .of(new Bucket(bucketKey, resultSet.getLong(aggregationBuilder.getName()), keyAsString, metricSubAggregations));
    }

    @Override
    AggregationResult buildResult(final ImmutableList<Bucket> buckets) {
        final AggregationResult aggregationResult = new AggregationResult();
        final TermsAggregationResult aggResult = new TermsAggregationResult(aggregationBuilder.getName(), buckets,
                getMetadata());
        aggregationResult.setBuckets(buckets);
        aggregationResult.setAggregation(aggResult);
        return aggregationResult;
    }

    @Override
    AggregationResult queryParent(final Logger logger, final ResultSetProcessor sourceResultSetProcessor)
            throws SQLException {
        final List<Bucket> buckets = new ArrayList<>();

        // No uid is passed, and null direction is left unspecified for the SQL rendering.
        final String sqlQuery = queryContext.toSqlString(buildRelNode(null), RelFieldCollation.NullDirection.UNSPECIFIED,
                getVirtualIndex().getName());

        try (final Connection connection = queryContext.openConnection();
                final Statement statement = queryContext.createStatement(connection);) {
            queryContext.executeStatement(statement, sqlQuery);

            try (final ResultSet resultSet = statement.getResultSet();) {
                final ResultSetProcessor resultSetProcessor = sourceResultSetProcessor.withResultSet(resultSet);
                // The key column is found once, before any row is read, and reused for every row.
                final int aggregationColumn = getAggregationColumn(resultSetProcessor);
                // Rows become buckets in the order the SQL returns them, so the sort and limit
                // from buildRelNode carry into the result.
                while (resultSet.next()) {
                    buckets.addAll(fetchBuckets(aggregationColumn, resultSetProcessor));
                }
            }
        }

        return buildResult(ImmutableList.copyOf(buckets));
    }

    /**
     * Aggregation "genres" gives "genres_key"; buildRelNode, the "_key" order and
     * getAggregationColumn all use this alias.
     */
    protected String getKeyAlias() {
        return termsAggregation.getName().concat("_key");
    }
}
