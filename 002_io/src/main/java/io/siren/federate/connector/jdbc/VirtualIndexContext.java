package io.siren.federate.connector.jdbc;

import io.siren.federate.connector.virtualindex2.SearchField;
import io.siren.federate.connector.operator.CaseFunctions;

import java.math.BigDecimal;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilder.AggCall;
import org.apache.calcite.util.TimestampString;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.time.DateFormatter;
import org.elasticsearch.common.time.DateMathParser;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.AvgAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MinAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.SumAggregationBuilder;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;

/**
 * Stores the current context of a virtual index and provides
 * helper methods for all the search operations.
 */
public class VirtualIndexContext {
    public static final String ID_FIELD = "_id";
    public static final String INDEX_FIELD = "_index";

    protected final SimplifyingRelBuilder relBuilder;
    protected final ZoneId timezone;
    protected final String virtualIndexName;
    protected final String primaryKey;
    private final List<String> columnNames;
    private final Set<SearchField> searchFields;

    /**
     * Creates a new virtualIndexContext, using an underlying SimplifyingRelBuilder and
     * a timezone that allows to know with which offset to read datetime values.
     * @param builder RelBuilder used to create Calcite queries.
     * @param timezone The timezone that all timestamps should assume in search requests.
     * @param virtualIndexName The name of the virtual index.
     * @param resourceId The name of the resource looked up in the schema to read its columns.
     * @param primaryKey The name of the field that is considered to be the primary key of the index.
     * @param searchFields The set of search fields taken from the virtual index.
     */
    public VirtualIndexContext(SimplifyingRelBuilder builder,
                               ZoneId timezone,
                               String virtualIndexName,
                               String resourceId,
                               @Nullable String primaryKey,
                               Set<SearchField> searchFields) {
        this.virtualIndexName = virtualIndexName;
        this.relBuilder = builder;
        this.timezone = timezone;
        this.primaryKey = primaryKey;
        this.columnNames = new ArrayList<>();
        // Column names are read once, at construction, from the schema table named by resourceId.
        // They are stored as the raw schema names, not in escaped form.
        this.columnNames.addAll(builder.getSchema()
                .getTableForMember(Collections.singletonList(resourceId)).getRowType().getFieldNames());
        this.searchFields = searchFields;
    }

    /**
     * Gets a reference to the relBuilder contained within the context.
     * @return Reference to the SimplifyingRelBuilder.
     */
    public SimplifyingRelBuilder getRelBuilder() {
        return relBuilder;
    }

    /**
     * Checks if the name of a field corresponds to the literal that represents ids in Elasticsearch.
     * @param fieldName The name of any field passed.
     * @return True if the name corresponds to the value in the constant ID_FIELD, false otherwise.
     */
    public static boolean isIdField(String fieldName) {
        return StringUtils.equals(fieldName, ID_FIELD);
    }

    /**
     * Checks if the name of a field corresponds to the literal that represents indices in Elasticsearch.
     * @param fieldName The name of any field passed.
     * @return True if the name corresponds to the value in the constant INDEX_FIELD, false otherwise.
     */
    public static boolean isIndexField(String fieldName) {
        return StringUtils.equals(fieldName, INDEX_FIELD);
    }

    /**
     * Checks whether a field with the given name is included in the columns that the VI retrieves from the source.
     * @param fieldName Name of the field to check for inclusion.
     * @return True if the columns contain the field name, false otherwise.
     */
    public boolean hasColumn(String fieldName) {
        // Incoming names may be escaped, so they are unescaped before being compared with the raw
        // column names.
        fieldName = ElasticSqlUtils.unescapeFieldName(fieldName);
        boolean result = columnNames.contains(fieldName);
        // A real column named _id is matched first. Otherwise _id counts as a column only through
        // the primary key. Without a primary key this throws instead of returning false, so a
        // filter on _id is never silently dropped.
        if (!result && fieldName.equals(ID_FIELD)) {
            if (primaryKey == null) {
                throw new ElasticsearchParseException("Filtering by {} requires the virtual index to have a primary key defined.", fieldName);
            }
            return true;
        }
        return result;
    }

    /**
     * Returns the name of the virtual index the given context is targeting.
     * @return The name of the virtual index.
     */
    public String getVirtualIndexName() {
        return virtualIndexName;
    }

    /**
     * Returns a column reference for the given field name.
     * @param fieldName Name of the field in the column.
     * @return A RexNode for the given field that can be used in operators.
     */
    public RexNode field(String fieldName) {
        String columnName = ElasticSqlUtils.unescapeFieldName(fieldName);
        // _id is redirected to the primary key column when one is defined. In every other case the
        // unescaped name is passed to the rel builder.
        if (columnName.equals(ID_FIELD) && primaryKey != null) {
            return primaryKeyField();
        }
        return relBuilder.field(columnName);
    }

    /**
     * Returns a column reference for the primary key, if it exists. Otherwise returns null.
     * @return A RexNode for the primary key if the virtual index has one defined.
     */
    public RexNode primaryKeyField() {
        // A null or empty primary key both yield null, so callers must check the result before
        // using it.
        if (StringUtils.isEmpty(primaryKey)) {
            return null;
        }
        return relBuilder.field(primaryKey);
    }

    /**
     * Returns a true literal RexNode, which can be used in conditional expressions.
     * Uses 1 = 1 to build a TRUE expression.
     * @return RexNode call for a true expression.
     */
    public RexNode trueLiteral() {
        // Expressed as a comparison of two integer literals rather than a boolean literal. It
        // evaluates to TRUE for every row.
        return relBuilder.equals(literal(1), literal(1));
    }

    /**
     * Returns a false literal RexNode, which can be used in conditional expressions.
     * Uses 1 = 0 to build a false expression.
     * @return RexNode call for a false expression.
     */
    public RexNode falseLiteral() {
        // Compares 1 with 0, which evaluates to FALSE for every row.
        return relBuilder.equals(literal(1), literal(0));
    }

    /**
     * Builds a conditional expression that performs a search across the search fields
     * of a virtual index. Each field is joined with a LIKE operator, and any of them
     * can match a result row to return it.
     * @param value The search value to add to the %%.
     * @return The complete disjunction of conditional filters.
     */
    public RexNode buildSearchCondition(String value) {
        // An empty set would leave no operands for the OR, so it is rejected with a parse error
        // instead.
        if (searchFields.size() == 0) {
            throw new ElasticsearchParseException("No search fields have been defined for the virtual index.");
        }
        List<RexNode> operands = new ArrayList<>();
        for (final SearchField field : searchFields) {
            String fieldName = field.getName();
            // Every search field must exist and have a character type. The first field that fails
            // either check aborts the whole condition.
            if (!hasColumn(fieldName)) {
                throw new ElasticsearchParseException("Field {} not found.", fieldName);
            }
            RexNode rexField = field(fieldName);
            if (!JdbcTypeFamily.CHARACTER.matches(rexField.getType())) {
                throw new ElasticsearchParseException("Cannot perform search operation on non textual field {}", fieldName);
            }
            // The value is wrapped in % on both sides; "%%" in the format is a literal percent
            // sign. For example, abc becomes %abc%. A % or _ inside the value is not escaped, so
            // it also acts as a LIKE wildcard.
            RexNode operand = relBuilder.call(SqlStdOperatorTable.LIKE,
                    rexField, literal(String.format("%%%s%%", value)));
            operands.add(operand);
        }
        // A row matches if any single search field matches. Operand order follows the iteration
        // order of the search field set.
        return relBuilder.or(operands);
    }

    /**
     * Converts a timestamp value obtained from a search request or filter value to a long that represents milliseconds since Epoch.
     * @param value Timestamp value, can be a long or a string representing a date time.
     * @param dateTimeFormat An optional format that the date time strings should have.
     * @param roundUpDateTime An optional boolean that represents whether to round up the datetime references to the end of the time unit.
     * @param parserTimezone An optional timezone that identifies what timezone should be used when parsing timestamps.
     * @return A long object representing datetime since Epoch.
     */
    public static Long parseTimestamp(Object value, @Nullable final String dateTimeFormat,
                                      @Nullable final Boolean roundUpDateTime, @Nullable final String parserTimezone) {
        long timestamp;
        // Numbers are taken directly as epoch milliseconds, with no timezone or rounding applied.
        // longValue drops any fraction, so 1.9 becomes 1.
        if (value instanceof Number) {
            timestamp = ((Number) value).longValue();
        } else if (value instanceof String) {
            // A null roundUpDateTime means no rounding up.
            boolean roundUp = roundUpDateTime == null ? false : roundUpDateTime;
            DateMathParser dateMathParser;
            if (dateTimeFormat == null) {
                // Formats separated by || are tried in order, so a plain digit string such as 1000
                // reaches epoch_millis only when neither earlier pattern accepts it.
                dateMathParser = DateFormatter.forPattern("yyyy/MM/dd HH:mm:ss||yyyy/MM/dd||epoch_millis").toDateMathParser();
            } else {
                dateMathParser = DateFormatter.forPattern(dateTimeFormat).toDateMathParser();
            }
            ZoneId dateTimeZone;
            if (parserTimezone == null) {
                // Without a parser timezone, strings are parsed as UTC. This method is static and
                // does not see the context's timezone.
                dateTimeZone = ZoneId.of("UTC");
            } else {
                dateTimeZone = ZoneId.of(parserTimezone);
            }
            // Date math expressions such as now-1d resolve against the current system time. With
            // roundUp set, a rounding like /d moves to the last millisecond of that unit instead
            // of its start.
            timestamp = dateMathParser.parse((String) value, System::currentTimeMillis, roundUp, dateTimeZone).toEpochMilli();
        } else if (value instanceof ZonedDateTime) {
            timestamp = ((ZonedDateTime) value).toInstant().toEpochMilli();
        } else {
            // Any value that is not a Number, String or ZonedDateTime is rejected with a parse
            // error.
            throw new ElasticsearchParseException("Could not parse {} as a timestamp.", value.toString());
        }
        return timestamp;
    }

    /**
     * Generates a SQL literal for the given value.
     * @param value Any object that has a SQL literal representation (can be text, numeric or boolean).
     * @return A RexNode that represents the literal value given.
     */
    public RexNode literal(Object value) {
        return relBuilder.literal(value);
    }

    /**
     * Builds a literal for a timestamp value or number that represents a timestamp (in milliseconds since epoch).
     * @param field Database field
     * @param value Date value
     * @param dateTimeFormat Format of the date
     * @param roundUpDateTime Whether to round up or not (for roundings to higher timeunit, i.e. day -> month)
     * @param parserTimezone Timezone in which to parse the date.
     * @return A fully-formed timestamp literal that expresses either a timestamp with or without timezone.
     */
    public RexNode buildLiteral(final RexNode field, final Object value, @Nullable final String dateTimeFormat,
                                @Nullable final Boolean roundUpDateTime, @Nullable final String parserTimezone) {
        // A null value becomes an SQL NULL literal for every field type, with no parsing.
        if (value == null) {
            return relBuilder.literal(null);
        }
        // Fields of type timestamp with local time zone get the literal wrapped together with the
        // context zone. Plain TIMESTAMP and DATE fields get a bare timestamp literal, so DATE
        // columns are compared against a timestamp rather than a date literal.
        if (field.getType().getSqlTypeName().equals(SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)) {
            long timestamp = parseTimestamp(value, dateTimeFormat, roundUpDateTime, parserTimezone);
            return timestampWithZoneLiteral(timestamp, field.getType().getPrecision());
        } else if (field.getType().getSqlTypeName().equals(SqlTypeName.TIMESTAMP)
            || field.getType().getSqlTypeName().equals(SqlTypeName.DATE)) {
            long timestamp = parseTimestamp(value, dateTimeFormat, roundUpDateTime, parserTimezone);
            return timestampLiteral(timestamp, field.getType().getPrecision());
        } else if (SqlTypeUtil.isNumeric(field.getType()) && value instanceof String) {
            try {
                return relBuilder.literal(new BigDecimal((String) value));
            } catch (NumberFormatException e) {
                throw new ElasticsearchParseException("Could not parse {} to a number.", e, value);
            }
        }
        return relBuilder.literal(value);
    }

    /**
     * Creates a timestamp literal that considers the timezone of the context.
     * @param timestamp A timestamp value (in milliseconds since epoch).
     * @param precision The precision of the column the timestamp should be compared to (in # of decimal places).
     * @return A RexNode that represents a timestamp literal.
     */
    private RexNode timestampLiteral(long timestamp, int precision) {
        final RexBuilder rexBuilder = relBuilder.getRexBuilder();
        // A TIMESTAMP literal carries no zone, so the instant is rendered as wall-clock time in
        // the context timezone. For example, epoch 0 in a zone one hour ahead of UTC reads as
        // 01:00:00.
        final ZonedDateTime literalDate = Instant.ofEpochMilli(timestamp).atZone(timezone);

        // The main part and the fractional seconds are formatted separately and joined. The
        // precision argument comes from the compared column, so the literal's type matches that
        // column.
        TimestampString timestampString = new TimestampString(literalDate.format(JdbcConstants.DATETIME_FORMATTER))
                .withFraction(literalDate.format(JdbcConstants.MILLIS_FORMATTER));

        return rexBuilder.makeTimestampLiteral(timestampString, precision);
    }

    /**
     * Creates a timestamp literal that considers the timezone of the context.
     * @param timestamp A timestamp value (in milliseconds since epoch).
     * @param precision The precision of the column the timestamp should be compared to (in # of decimal places).
     * @return A RexNode that represents a timestamp literal.
     */
    private RexNode timestampWithZoneLiteral(long timestamp, int precision) {
        final RexBuilder rexBuilder = relBuilder.getRexBuilder();

        // The same wall-clock literal is paired with the context zone id, so the target can
        // interpret it as an instant.
        return rexBuilder.makeCall(CaseFunctions.TIMESTAMP_WITH_ZONE,
                timestampLiteral(timestamp, precision),
                rexBuilder.makeLiteral(timezone.toString()));
    }

    /**
     * Applies a filter to the list of columns in the given relBuilder. If the fetchSourceContext is empty, all columns are added to the relBuilder.
     * @param relBuilder RelBuilder instance that contains the relational expression.
     * @param fetchSourceContext Filter to be applied to the columns. It has a list of fields to fetch and a list to exclude.
     */
    public void applySourceFilter(SimplifyingRelBuilder relBuilder,
                                  @Nullable final FetchSourceContext fetchSourceContext) {
        // With no fetch source context, every field of this context's own builder is projected
        // onto the builder that was passed in.
        if (fetchSourceContext == null) {
            relBuilder.project(this.relBuilder.fields());
            return;
        }
        // Keys use escaped names so the include and exclude patterns of the fetch source context
        // are matched against the same form that field() receives. The map values are never read.
        Map<String, ?> fieldMap = new HashMap<>();
        for (final String fieldName : columnNames) {
            fieldMap.put(ElasticSqlUtils.escapeFieldName(fieldName), null);
        }
        Function<Map<String, ?>, Map<String, Object>> filter = fetchSourceContext.getFilter();
        Map<String, Object> filteredFieldMap = filter.apply(fieldMap);
        // The primary key is added back after filtering even if it was excluded, so every
        // projected row still carries the key.
        if (primaryKey != null) {
            String encodedPrimaryKey = ElasticSqlUtils.escapeFieldName(primaryKey);
            if (!filteredFieldMap.containsKey(encodedPrimaryKey)) {
                filteredFieldMap.put(encodedPrimaryKey, null);
            }
        }
        // The projection order follows the iteration order of the filtered map, not the schema
        // column order.
        List<RexNode> filteredFields = filteredFieldMap.keySet().stream()
                .map(fieldName -> field(fieldName)).collect(Collectors.toList());
        try {
            // The projection runs with this code's own permissions. Any checked exception thrown
            // inside it is rethrown as a parse error.
            AccessController.doPrivileged(
                    (PrivilegedExceptionAction<RelBuilder>) () -> relBuilder.project(filteredFields)
            );
        } catch (final PrivilegedActionException e) {
            throw new ElasticsearchParseException("Could not project the fields.", e);
        }
    }

    /**
     * Validates that an aggregation can be executed on the type of the field: numeric types,
     * and for minimum and maximum also date and timestamp types.
     * @param builderContext RelBuilder that contains the relational expression context
     * @param builder Aggregation builder that wants to use the field.
     * @param field Name of the field to validate.
     */
    private static void validateAggregationField(final VirtualIndexContext builderContext,
                                                 final AggregationBuilder builder, final String field) {
        // Numeric columns are accepted for every validated aggregation. DATE, TIMESTAMP and
        // timestamp with local time zone are also accepted, but only for min and max.
        RelDataType relDataType = builderContext.field(field).getType();
        boolean valid = SqlTypeUtil.isNumeric(relDataType);
        if (!valid && (builder instanceof MinAggregationBuilder || builder instanceof MaxAggregationBuilder)) {
            valid = relDataType.getSqlTypeName().equals(SqlTypeName.DATE)
                    || relDataType.getSqlTypeName().equals(SqlTypeName.TIMESTAMP)
                    || relDataType.getSqlTypeName().equals(SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE);
        }
        if (!valid) {
            throw new ElasticsearchParseException("Cannot execute {} aggregation on field {}.",
                    builder.getWriteableName(), field);
        }
    }

    /**
     * Builds an AggregationCall object from a given AggregationBuilder.
     * All the currently supported aggregation builders are the following:
     * - Cardinality
     * - Average
     * - Minimum
     * - Maximum
     * - Sum
     * @param builderContext RelBuilder that contains the relational expression context
     * @param builder AggregationBuilder to transform into a RelBuilder operator.
     * @return An AggCall object that can be used by RelBuilder.aggregate method.
     */
    public static AggCall buildAggCall(final VirtualIndexContext builderContext, final AggregationBuilder builder) {
        // Any aggregation type other than these five is rejected, so adding one means adding a
        // branch here and in buildCaseAggCallWithPrefix.
        if (builder instanceof CardinalityAggregationBuilder) {
            return buildCardinalityCall(builderContext, (CardinalityAggregationBuilder) builder);
        } else if (builder instanceof AvgAggregationBuilder) {
            return buildAvgCall(builderContext, (AvgAggregationBuilder) builder);
        } else if (builder instanceof MinAggregationBuilder) {
            return buildMinCall(builderContext, (MinAggregationBuilder) builder);
        } else if (builder instanceof MaxAggregationBuilder) {
            return buildMaxCall(builderContext, (MaxAggregationBuilder) builder);
        } else if (builder instanceof SumAggregationBuilder) {
            return buildSumCall(builderContext, (SumAggregationBuilder) builder);
        } else {
            throw new ElasticsearchParseException("Unsupported aggregation: {}", builder.getWriteableName());
        }
    }

    /**
     * Creates an AggCall for a basic cardinality aggregation.
     * @param builderContext RelBuilder that contains the relational expression context
     * @param builder CardinalityAggregationBuilder that defines a field to compute its cardinality through COUNT(DISTINCT field) operator.
     * @return An AggCall object that represents a cardinality operator for the given field.
     */
    public static AggCall buildCardinalityCall(final VirtualIndexContext builderContext, final CardinalityAggregationBuilder builder) {
        // Built as COUNT(DISTINCT field) under the aggregation's own name. Cardinality is not
        // type-validated, so any column type is accepted.
        return builderContext.getRelBuilder().aggregateCall(SqlStdOperatorTable.COUNT, true,
                null, builder.getName(), builderContext.field(builder.field()));
    }

    /**
     * Creates an AggCall for a basic average aggregation.
     * @param builderContext RelBuilder that contains the relational expression context
     * @param builder AvgAggregationBuilder that defines a field to compute the average on.
     * @return An AggCall object that represents an average operator for the given field.
     */
    public static AggCall buildAvgCall(final VirtualIndexContext builderContext, final AvgAggregationBuilder builder) {
        validateAggregationField(builderContext, builder, builder.field());
        return builderContext.getRelBuilder().aggregateCall(SqlStdOperatorTable.AVG, false, null,
                builder.getName(), builderContext.field(builder.field()));
    }

    /**
     * Creates an AggCall for a basic sum aggregation.
     * @param builderContext RelBuilder that contains the relational expression context
     * @param builder SumAggregationBuilder that defines a field to compute its sum through SUM(field) operator.
     * @return An AggCall object that represents a sum operator for the given field.
     */
    public static AggCall buildSumCall(final VirtualIndexContext builderContext, final SumAggregationBuilder builder) {
        validateAggregationField(builderContext, builder, builder.field());
        return builderContext.getRelBuilder().aggregateCall(SqlStdOperatorTable.SUM, false, null,
                builder.getName(), builderContext.field(builder.field()));
    }

    /**
     * Creates an AggCall for a basic minimum aggregation.
     * @param builderContext RelBuilder that contains the relational expression context
     * @param builder MinAggregationBuilder that defines a field to compute the minimum value.
     * @return An AggCall object that represents a minimum operator for the given field.
     */
    public static AggCall buildMinCall(final VirtualIndexContext builderContext, final MinAggregationBuilder builder) {
        validateAggregationField(builderContext, builder, builder.field());
        return builderContext.getRelBuilder().aggregateCall(SqlStdOperatorTable.MIN, false, null,
                builder.getName(), builderContext.field(builder.field()));
    }

    /**
     * Creates an AggCall for a basic maximum aggregation.
     * @param builderContext RelBuilder that contains the relational expression context
     * @param builder MaxAggregationBuilder that defines a field to compute the maximum value.
     * @return An AggCall object that represents a maximum operator for the given field.
     */
    public static AggCall buildMaxCall(final VirtualIndexContext builderContext, final MaxAggregationBuilder builder) {
        validateAggregationField(builderContext, builder, builder.field());
        return builderContext.getRelBuilder().aggregateCall(SqlStdOperatorTable.MAX, false, null,
                builder.getName(), builderContext.field(builder.field()));
    }

    /**
     * Returns an AggCall composed of CASE(conditions, values) with COUNT, AVG, MIN, MAX or SUM as the outer aggregation operator.
     * @param builderContext RelBuilder that contains the relational expression context
     * @param builder Aggregation builder that defines the aggregation to convert.
     * @param caseExpression The condition that must be true to be included in the aggregation.
     * @param identifier Integer to append at the end of the alias, to keep them unique.
     * @return AggCall with a CASE expression inside.
     */
    public static AggCall buildCaseAggCall(final VirtualIndexContext builderContext, final AggregationBuilder builder,
                                           final RexNode caseExpression, int identifier) {
        // A null prefix gives an alias with no prefix part.
        return buildCaseAggCallWithPrefix(builderContext, builder, caseExpression, null, identifier);
    }

    /**
     * Returns an AggCall composed of CASE(conditions, values) with COUNT, AVG, MIN, MAX or SUM as the outer aggregation operator with a prefix in the name.
     * @param builderContext RelBuilder that contains the relational expression context
     * @param builder Aggregation builder that defines the aggregation to convert.
     * @param caseExpression The condition that must be true to be included in the aggregation.
     * @param prefix Prefix to be added to the aggregation name.
     * @param identifier Integer to append at the end of the alias, to keep them unique.
     * @return AggCall with a CASE expression inside.
     */
    public static AggCall buildCaseAggCallWithPrefix(final VirtualIndexContext builderContext, final AggregationBuilder builder,
                                           final RexNode caseExpression, @Nullable String prefix, int identifier) {
        // Supports the same five aggregation types as buildAggCall and rejects the rest in the
        // same way.
        if (builder instanceof CardinalityAggregationBuilder) {
            return buildCaseCardinality(builderContext, (CardinalityAggregationBuilder) builder, caseExpression, prefix, identifier);
        } else if (builder instanceof AvgAggregationBuilder) {
            return buildCaseAvg(builderContext, (AvgAggregationBuilder) builder, caseExpression, prefix, identifier);
        } else if (builder instanceof MinAggregationBuilder) {
            return buildCaseMin(builderContext, (MinAggregationBuilder) builder, caseExpression, prefix, identifier);
        } else if (builder instanceof MaxAggregationBuilder) {
            return buildCaseMax(builderContext, (MaxAggregationBuilder) builder, caseExpression, prefix, identifier);
        } else if (builder instanceof SumAggregationBuilder) {
            return buildCaseSum(builderContext, (SumAggregationBuilder) builder, caseExpression, prefix, identifier);
        } else {
            throw new ElasticsearchParseException("Unsupported aggregation: {}", builder.getWriteableName());
        }
    }

    /**
     * Returns an AggCall composed of CASE(conditions, values) with the given aggregation function and field.
     * @param builderContext RelBuilder that contains the relational expression context
     * @param aggregationFunction SQL Aggregation function to be used in the aggregation.
     * @param distinct Whether or not to add a DISTINCT clause in the aggregation.
     * @param aggName Name of the aggregation to be used as prefix.
     * @param caseValue Value contained in the CASE clause
     * @param caseExpression Conditional clause inside the case operator.
     * @param identifier Integer to append at the end of the alias, to keep them unique.
     * @return AggCall with a CASE expression inside.
     */
    private static AggCall buildCaseAggregate(final VirtualIndexContext builderContext, final SqlAggFunction aggregationFunction,
                                      boolean distinct, String aggName, RexNode caseValue, RexNode caseExpression, int identifier) {
        // Builds CASE WHEN condition THEN value ELSE NULL END. Rows that fail the condition become
        // NULL, which the aggregate then ignores. For example, with matching values 2 and 4 and a
        // non-matching 10, AVG gives 3 rather than 5.33.
        List<RexNode> caseOperands = new ArrayList<>();
        caseOperands.add(caseExpression);
        caseOperands.add(caseValue);
        caseOperands.add(builderContext.literal(null));

        RexNode caseClause = builderContext.getRelBuilder().call(SqlStdOperatorTable.CASE, caseOperands.toArray(new RexNode[0]));
        // With aggName total and identifier 3 the alias is total_3. The identifier keeps aliases
        // unique when the same aggregation is built for several conditions.
        String alias = String.format("%s_%d", aggName, identifier);
        return builderContext.getRelBuilder().aggregateCall(aggregationFunction, distinct, null, alias,
                caseClause);
    }


    /**
     * Returns an AggCall composed of COUNT(DISTINCT CASE(conditions, values)).
     * @param builderContext RelBuilder that contains the relational expression context
     * @param builder CardinalityAggregationBuilder that defines a field to calculate the distinct values.
     * @param caseExpression Conditional clause to filter the values of the field.
     * @param identifier Integer to append at the end of the alias, to keep them unique.
     * @return AggCall object that represents a cardinality aggregation with a case expression.
     */
    public static AggCall buildCaseCardinality(final VirtualIndexContext builderContext, final CardinalityAggregationBuilder builder,
                                       final RexNode caseExpression, @Nullable String prefix, int identifier) {
        // With prefix p and aggregation name total this gives p_total, which the identifier then
        // extends to p_total_N. Cardinality is not type-validated, unlike the other case builders.
        String aggAlias = (prefix == null) ? builder.getName() : String.format("%s_%s", prefix, builder.getName());
        return buildCaseAggregate(builderContext, SqlStdOperatorTable.COUNT, true, aggAlias,
                builderContext.field(builder.field()), caseExpression, identifier);
    }

    /**
     * Returns an AggCall composed of AVG(CASE(conditions, values)).
     * @param builderContext RelBuilder that contains the relational expression context
     * @param builder AvgAggregationBuilder that defines a field to calculate the average value.
     * @param caseExpression Conditional clause to filter the values of the field.
     * @param prefix Prefix to be added to the aggregation name.
     * @param identifier Integer to append at the end of the alias, to keep them unique.
     * @return AggCall object that represents an average aggregation with a case expression.
     */
    public static AggCall buildCaseAvg(final VirtualIndexContext builderContext, final AvgAggregationBuilder builder,
                               final RexNode caseExpression, @Nullable String prefix, int identifier) {
        validateAggregationField(builderContext, builder, builder.field());
        String aggAlias = (prefix == null) ? builder.getName() : String.format("%s_%s", prefix, builder.getName());
        return buildCaseAggregate(builderContext, SqlStdOperatorTable.AVG, false, aggAlias,
                builderContext.field(builder.field()), caseExpression, identifier);
    }

    /**
     * Returns an AggCall composed of SUM(CASE(conditions, values)).
     * @param builderContext RelBuilder that contains the relational expression context
     * @param builder SumAggregationBuilder that defines a field to calculate the sum.
     * @param caseExpression Conditional clause to filter the values of the field.
     * @param prefix Prefix to be added to the aggregation name.
     * @param identifier Integer to append at the end of the alias, to keep them unique.
     * @return AggCall object that represents a sum aggregation with a case expression.
     */
    public static AggCall buildCaseSum(final VirtualIndexContext builderContext, final SumAggregationBuilder builder,
                               final RexNode caseExpression, @Nullable String prefix, int identifier) {
        validateAggregationField(builderContext, builder, builder.field());
        String aggAlias = (prefix == null) ? builder.getName() : String.format("%s_%s", prefix, builder.getName());
        return buildCaseAggregate(builderContext, SqlStdOperatorTable.SUM, false, aggAlias,
                builderContext.field(builder.field()), caseExpression, identifier);
    }

    /**
     * Returns an AggCall composed of MIN(CASE(conditions, values)).
     * @param builderContext RelBuilder that contains the relational expression context
     * @param builder MinAggregationBuilder that defines a field to calculate the minimum value.
     * @param caseExpression Conditional clause to filter the values of the field.
     * @param prefix Prefix to be added to the aggregation name.
     * @param identifier Integer to append at the end of the alias, to keep them unique.
     * @return AggCall object that represents a minimum aggregation with a case expression.
     */
    public static AggCall buildCaseMin(final VirtualIndexContext builderContext, final MinAggregationBuilder builder,
                               final RexNode caseExpression, @Nullable String prefix, int identifier) {
        validateAggregationField(builderContext, builder, builder.field());
        String aggAlias = (prefix == null) ? builder.getName() : String.format("%s_%s", prefix, builder.getName());
        return buildCaseAggregate(builderContext, SqlStdOperatorTable.MIN, false, aggAlias,
                builderContext.field(builder.field()), caseExpression, identifier);
    }

    /**
     * Returns an AggCall composed of MAX(CASE(conditions, values)).
     * @param builderContext RelBuilder that contains the relational expression context
     * @param builder MaxAggregationBuilder that defines a field to calculate the maximum value.
     * @param caseExpression Conditional clause to filter the values of the field.
     * @param prefix Prefix to be added to the aggregation name.
     * @param identifier Integer to append at the end of the alias, to keep them unique.
     * @return AggCall object that represents a maximum aggregation with a case expression.
     */
    public static AggCall buildCaseMax(final VirtualIndexContext builderContext, final MaxAggregationBuilder builder,
                               final RexNode caseExpression, @Nullable String prefix, int identifier) {
        validateAggregationField(builderContext, builder, builder.field());
        String aggAlias = (prefix == null) ? builder.getName() : String.format("%s_%s", prefix, builder.getName());
        return buildCaseAggregate(builderContext, SqlStdOperatorTable.MAX, false, aggAlias,
                builderContext.field(builder.field()), caseExpression, identifier);
    }
}
