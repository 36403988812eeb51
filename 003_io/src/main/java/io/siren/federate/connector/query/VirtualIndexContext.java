/*
 * Translates Elasticsearch-style query pieces for one virtual index into Calcite relational
 * expressions on a shared CalciteRelBuilder. At construction it reads the column names of the
 * catalog table backing the index. Field names arrive encoded, are decoded with FieldNameCodec,
 * and `_id`/`_uid` are redirected to the primary key column when one is set. Literal conversion
 * parses user values by column type, with timestamps rendered in the configured zone. Static
 * helpers turn cardinality, avg, min, max and sum aggregations into Calcite aggregate calls. They
 * can also wrap the field in CASE WHEN condition THEN field ELSE NULL, so that only rows matching
 * the condition contribute to the result.
 */
package io.siren.federate.connector.query;

import io.siren.federate.connector.index.SearchField;
import io.siren.federate.connector.query.sql.CustomSqlOperators;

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
import org.elasticsearch.common.joda.Joda;
import org.elasticsearch.common.joda.JodaDateMathParser;
import org.elasticsearch.common.time.DateMathParser;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.AvgAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MinAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.SumAggregationBuilder;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class VirtualIndexContext {

  public static final String ID_FIELD = "_id";
  public static final String UID_FIELD = "_uid";
  public static final String TYPE_FIELD = "_type";
  public static final String INDEX_FIELD = "_index";

  /**
   * Evaluates to "record#".
   */
  public static final String RECORD_PREFIX = "record".concat("#");

  /**
   * Shared builder that every RexNode made here is created against; the caller owns its stack
   * state.
   */
  protected final CalciteRelBuilder relBuilder;
  /**
   * Zone used to turn epoch milliseconds into wall-clock timestamp literals.
   */
  protected final ZoneId timezone;

  protected final String virtualIndexName;

  /**
   * Name of the primary key column, or null when the virtual index has none; `_id` and `_uid`
   * resolve to it.
   */
  protected final String primaryKey;

  /**
   * Decoded column names of the backing table, in row-type order; hasColumn and projectSource use
   * them.
   */
  private final List<String> columnNames;

  /**
   * Columns targeted by buildSearchFilter; each must exist and be of a character type.
   */
  private final Set<SearchField> searchFields;

  public VirtualIndexContext(CalciteRelBuilder relBuilder,
                             ZoneId timezone,
                             String virtualIndexName,
                             String catalogName,
                             @Nullable String primaryKey,
                             Set<SearchField> searchFields) {
    this.virtualIndexName = virtualIndexName;
    this.relBuilder = relBuilder;
    this.timezone = timezone;
    this.primaryKey = primaryKey;
    this.columnNames = new ArrayList<>();
    // Looks up the table registered under catalogName in the builder's schema, so that table must
    // be known to the schema before this context is built.
    columnNames.addAll(relBuilder.getRelOptSchema().getTableForMember(Collections.singletonList(catalogName))
        .getRowType().getFieldNames());
    this.searchFields = searchFields;
  }

  public CalciteRelBuilder getRelBuilder() {
    return relBuilder;
  }

  public static boolean isIdField(String fieldName) {
    return StringUtils.equals(fieldName, VirtualIndexContext.ID_FIELD);
  }

  public static boolean isUidField(String fieldName) {
    return StringUtils.equals(fieldName, VirtualIndexContext.UID_FIELD);
  }

  public static boolean isTypeField(String fieldName) {
    return StringUtils.equals(fieldName, VirtualIndexContext.TYPE_FIELD);
  }

  public static boolean isIndexField(String fieldName) {
    return StringUtils.equals(fieldName, VirtualIndexContext.INDEX_FIELD);
  }

  public boolean hasColumn(String fieldName) {
    // Callers may pass encoded names; the table's columns are matched on the decoded form.
    final String decodedFieldName = FieldNameCodec.decode(fieldName);
    boolean hasColumn = columnNames.contains(decodedFieldName);

    if (!hasColumn) {
      // A real column literally named `_id` or `_uid` is found above and skips this branch
      // entirely.
      if (decodedFieldName.equals(ID_FIELD) || decodedFieldName.equals(UID_FIELD)) {
        // Asking for `_id`/`_uid` without a primary key fails loudly instead of quietly returning
        // false.
        if (this.primaryKey == null) {
          throw new ElasticsearchParseException(
              "Filtering by {} requires the virtual index to have a primary key defined.", decodedFieldName);
        }

        return true;
      }
    }

    // Any other unknown name yields false rather than throwing.
    return hasColumn;
  }

  public String getVirtualIndexName() {
    return virtualIndexName;
  }

  public RexNode toRexNode(String fieldName) {
    final String decodedFieldName = FieldNameCodec.decode(fieldName);

    // With no primary key, `_id`/`_uid` fall through to a plain column lookup by that literal
    // name.
    if (decodedFieldName.equals(ID_FIELD) || decodedFieldName.equals(UID_FIELD)) {
      if (this.primaryKey != null) {
        return primaryKeyRexNode();
      }
    }

    return relBuilder.field(decodedFieldName);
  }

  public RexNode primaryKeyRexNode() {
    // Both a null and an empty primary key name give null here, so callers must handle a null
    // node.
    if (StringUtils.isEmpty(primaryKey)) {
      return null;
    }
    return relBuilder.field(primaryKey);
  }

  public RexNode alwaysTrue() {
    // Builds the comparison 1 = 1, a constant-true predicate usable wherever a RexNode condition
    // is required.
    return relBuilder.equals(literal(1), literal(1));
  }

  public RexNode alwaysFalse() {
    // Builds 1 = 0, a predicate that matches no row.
    return relBuilder.equals(literal(1), literal(0));
  }

  public RexNode buildSearchFilter(String queryValue) {

    // An empty search field set is rejected, because OR over zero terms would not express a
    // search.
    if (this.searchFields.size() == 0) {
      throw new ElasticsearchParseException("No search fields have been defined for the virtual index.");
    }

    List<RexNode> likeStatements = new ArrayList<>();
    for (SearchField field : this.searchFields) {

      final String fieldName = field.getName();
      // hasColumn can also throw here if a search field is `_id`/`_uid` and no primary key is set.
      if (!this.hasColumn(fieldName)) {
        throw new ElasticsearchParseException("Field {} not found.", fieldName);
      }

      final RexNode operand = toRexNode(fieldName);
      // LIKE needs text, so numeric, date or other non-character search fields are rejected.
      if (!TypeFamily.CHARACTER.contains(operand.getType())) {
        throw new ElasticsearchParseException("Cannot perform search operation on non textual field {}", fieldName);
      }

      // The pattern surrounds the value with SQL wildcards: queryValue "foo" gives LIKE '%foo%'.
      // Characters inside queryValue are inserted as they are.
      likeStatements.add(relBuilder.call(SqlStdOperatorTable.LIKE,
          operand,
          literal(String.format("%%%s%%", queryValue))));
    }

    // The result matches a row when any search field contains the value. With fields a and b it is
    // a LIKE '%foo%' OR b LIKE '%foo%'.
    return relBuilder.or(likeStatements);
  }

  public static Long parseTimestamp(Object literalValue,
                                    @Nullable String format,
                                    @Nullable Boolean roundUp,
                                    @Nullable String timeZone) {
    if (literalValue instanceof Number) {
      // Numbers are taken as epoch milliseconds; a fractional value such as 1.9 is truncated to 1.
      return ((Number) literalValue).longValue();
    } else if (literalValue instanceof String) {
      // Missing options default to no rounding up, the strict standard date formatter and the UTC
      // zone.
      boolean ru = roundUp == null ? false : roundUp;
      DateMathParser parser = format == null ?
          Joda.getStrictStandardDateFormatter().toDateMathParser() :
          (new JodaDateMathParser(Joda.forPattern(format)));
      DateTimeZone dateTimeZone = timeZone == null ?
          DateTimeZone.UTC : DateTimeZone.forID(timeZone);
      // The current clock supplies "now" for date-math expressions such as "now-1d". With roundUp
      // true, a rounded expression resolves to the end of its unit instead of the start.
      return parser.parse((String) literalValue, System::currentTimeMillis, ru, dateTimeZone);
    } else if (literalValue instanceof DateTime) {
      final org.joda.time.Instant ots = ((DateTime)literalValue).toInstant();
      // Joda DateTime values are converted through their instant to epoch milliseconds.
      return ots.getMillis();
    } else {
      // Any other type, for example a Boolean, is rejected as unparseable.
      throw new ElasticsearchParseException("Could not parse {} as a timestamp.", literalValue.toString());
    }
  }

  public RexNode literal(Object object) {
    return relBuilder.literal(object);
  }

  public RexNode toLiteral(RexNode lhs,
                           Object literalValue,
                           @Nullable String format,
                           @Nullable Boolean roundUp,
                           @Nullable String timeZone) {
    // A null value becomes a SQL NULL literal whatever the column type.
    if (literalValue == null) {
      return relBuilder.literal(null);
    }

    // The column's type on the left side of the comparison decides how the raw value is parsed.
    if (lhs.getType().getSqlTypeName().equals(SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)) {
      // If the column type is timestamp with local time zone, the user input is parsed
      // as an absolute timestamp since epoch, and converted into a timestamp in the local time zone.
      final long timestamp = parseTimestamp(literalValue, format, roundUp, timeZone);
      // The column's precision is passed on so the literal matches the column's fractional-second
      // digits.
      return zonedTimestampLiteral(timestamp, lhs.getType().getPrecision());
    } else if (lhs.getType().getSqlTypeName().equals(SqlTypeName.TIMESTAMP) ||
        lhs.getType().getSqlTypeName().equals(SqlTypeName.DATE)) {
      // If the column type is timestamp or date, the user input is parsed
      // as a timestamp since epoch and turned into a timestamp literal.
      final long timestamp = parseTimestamp(literalValue, format, roundUp, timeZone);
      return timestampLiteral(timestamp, lhs.getType().getPrecision());
    } else if (SqlTypeUtil.isNumeric(lhs.getType()) && literalValue instanceof String) {
      // String values for numeric columns are parsed as numbers.
      try {
        // BigDecimal keeps the exact decimal text: "42.5" becomes 42.5, while "abc" fails below.
        return relBuilder.literal(new BigDecimal((String)literalValue));
      } catch (NumberFormatException ex) {
        throw new ElasticsearchParseException("Could not parse {} to a number.", ex, (String) literalValue);
      }
    } else {
      // Other values, such as Numbers for numeric columns or strings for text columns, are handed
      // to the builder unchanged.
      return relBuilder.literal(literalValue);
    }
  }

  private RexNode timestampLiteral(long timestamp, int precision) {
    final RexBuilder rexBuilder = relBuilder.getRexBuilder();
    // The instant is shifted into the configured zone; epoch 0 with zone UTC is 1970-01-01T00:00,
    // while with Europe/Paris it is 01:00 the same day.
    final ZonedDateTime zonedDateTime = Instant.ofEpochMilli(timestamp).atZone(timezone);
    // The wall-clock date-time and its fraction are formatted separately, and the fraction is
    // attached so that sub-second digits are kept.
    final TimestampString timestampString =
        new TimestampString(zonedDateTime.format(TimestampFormats.DATE_TIME_FORMAT)).withFraction(
            zonedDateTime.format(TimestampFormats.FRACTION_FORMAT));
    return rexBuilder.makeTimestampLiteral(timestampString, precision);
  }

  private RexNode zonedTimestampLiteral(long timestamp, int precision) {
    final RexBuilder rexBuilder = relBuilder.getRexBuilder();
    // Wraps the local timestamp literal and the zone id in the TIMESTAMP_WITH_ZONE operator, so
    // the data source receives both the wall-clock value and its zone.
    return rexBuilder.makeCall(CustomSqlOperators.TIMESTAMP_WITH_ZONE,
        timestampLiteral(timestamp, precision),
        rexBuilder.makeLiteral(timezone.toString()));
  }

  public void projectSource(CalciteRelBuilder relBuilder, @Nullable FetchSourceContext fetchSourceContext) {
    // With no source filter, every field from this context's builder is projected.
    if (fetchSourceContext == null) {
      relBuilder.project(this.relBuilder.fields());
      return;
    }

    // Keys are the encoded column names, so include/exclude patterns from the request match names
    // as clients see them; the values are unused placeholders.
    final Map<String, ?> fieldMap = new HashMap<>();
    for (String column : columnNames) {
      fieldMap.put(FieldNameCodec.encode(column), null);
    }
    // Applies the request's _source include/exclude filter to the column set, keeping only
    // matching keys.
    final Map<String, Object> filteredFieldMap = fetchSourceContext.getFilter().apply(fieldMap);

    // Always include primary key in _source field.
    if (this.primaryKey != null) {
      // Adding the primary key back ensures each projected row can still be identified even if the
      // filter excluded it.
      String encodedPrimaryKey = FieldNameCodec.encode(this.primaryKey);
      if (!filteredFieldMap.containsKey(encodedPrimaryKey)) {
        filteredFieldMap.put(encodedPrimaryKey, null);
      }
    }

    // Each surviving encoded key is decoded and resolved by toRexNode, so `_id`/`_uid` keys would
    // map to the primary key.
    final List<RexNode> fields = filteredFieldMap.keySet().stream()
        .map(field -> toRexNode(field))
        .collect(Collectors.toList());
    try {
      // Projection runs with this code's privileges; any checked exception from inside is reported
      // as a parse failure.
      AccessController.doPrivileged((PrivilegedExceptionAction<RelBuilder>) () -> relBuilder.project(fields));
    } catch (PrivilegedActionException e) {
      throw new ElasticsearchParseException("Could not project the fields.", e);
    }
  }

  /**
   * Validates an aggregation call.
   * The conditions are:
   * 1. The column type is numeric.
   * 2. The column type is a timestamp and the aggregation is max/min.
   *
   * The function throws if the builder cannot be executed with the given field.
   *
   * @param builderContext The virtual index context.
   * @param builder The aggregation to be validated.
   * @param t The field on which the aggregation will also be validated.
   */
  private static void validateAggregationField(VirtualIndexContext builderContext,
                                               AggregationBuilder builder, String t) {
    // Check if the provided field can be aggregated.
    final RelDataType relDataType = builderContext.toRexNode(t).getType();
    // Numeric columns are accepted for every aggregation type that calls this check.
    boolean isValid = SqlTypeUtil.isNumeric(relDataType);
    if (!isValid) {
      // Only min and max also accept DATE, TIMESTAMP and TIMESTAMP_WITH_LOCAL_TIME_ZONE columns;
      // avg or sum on a timestamp is rejected.
      if (builder instanceof MinAggregationBuilder || builder instanceof MaxAggregationBuilder) {
        isValid = relDataType.getSqlTypeName().equals(SqlTypeName.DATE) ||
                relDataType.getSqlTypeName().equals(SqlTypeName.TIMESTAMP) ||
                relDataType.getSqlTypeName().equals(SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE);
      }
    }

    if (!isValid) {
      throw new ElasticsearchParseException("Cannot execute {} aggregation on field {}.", builder.getWriteableName(), t);
    }
  }


  public static AggCall toAggCall(VirtualIndexContext builderContext, AggregationBuilder b) {
    // Maps each supported metric aggregation to its SQL aggregate; anything else throws.
    if (b instanceof CardinalityAggregationBuilder) {
      return toCardinalityAggCall(builderContext, (CardinalityAggregationBuilder) b);
    } else if (b instanceof AvgAggregationBuilder) {
      return toAvgAggCall(builderContext, (AvgAggregationBuilder) b);
    } else if (b instanceof MinAggregationBuilder) {
      return toMinAggCall(builderContext, (MinAggregationBuilder) b);
    } else if (b instanceof MaxAggregationBuilder) {
      return toMaxAggCall(builderContext, (MaxAggregationBuilder) b);
    } else if (b instanceof SumAggregationBuilder) {
      return toSumAggCall(builderContext, (SumAggregationBuilder) b);
    } else {
      throw new ElasticsearchParseException("Unsupported aggregation: {}", b.getWriteableName());
    }
  }

  public static AggCall toCardinalityAggCall(VirtualIndexContext builderContext, CardinalityAggregationBuilder aggregationBuilder) {
    // Cardinality becomes COUNT(DISTINCT field) and skips validateAggregationField, so any column
    // type is allowed. The aggregation's name becomes the alias of the result column.
    return builderContext.getRelBuilder().aggregateCall(SqlStdOperatorTable.COUNT, true, null,
            aggregationBuilder.getName(),
            builderContext.toRexNode(aggregationBuilder.field()));
  }

  public static AggCall toAvgAggCall(VirtualIndexContext builderContext, AvgAggregationBuilder aggregationBuilder) {
    // Type checks run before the call is built, so an invalid field fails before anything is added
    // to the builder.
    validateAggregationField(builderContext, aggregationBuilder, aggregationBuilder.field());
    return builderContext.getRelBuilder().aggregateCall(SqlStdOperatorTable.AVG, false, null,
            aggregationBuilder.getName(),
            builderContext.toRexNode(aggregationBuilder.field()));
  }

  public static AggCall toSumAggCall(VirtualIndexContext builderContext, SumAggregationBuilder aggregationBuilder) {
    validateAggregationField(builderContext, aggregationBuilder, aggregationBuilder.field());
    return builderContext.getRelBuilder().aggregateCall(SqlStdOperatorTable.SUM, false, null,
            aggregationBuilder.getName(),
            builderContext.toRexNode(aggregationBuilder.field()));
  }

  public static AggCall toMinAggCall(VirtualIndexContext builderContext, MinAggregationBuilder aggregationBuilder) {
    validateAggregationField(builderContext, aggregationBuilder, aggregationBuilder.field());
    return builderContext.getRelBuilder().aggregateCall(SqlStdOperatorTable.MIN, false, null,
            aggregationBuilder.getName(),
            builderContext.toRexNode(aggregationBuilder.field()));
  }

  public static AggCall toMaxAggCall(VirtualIndexContext builderContext, MaxAggregationBuilder aggregationBuilder) {
    validateAggregationField(builderContext, aggregationBuilder, aggregationBuilder.field());
    return builderContext.getRelBuilder().aggregateCall(SqlStdOperatorTable.MAX, false, null,
            aggregationBuilder.getName(),
            builderContext.toRexNode(aggregationBuilder.field()));
  }

  public static AggCall toCaseAggCall(VirtualIndexContext builderContext,
                                      AggregationBuilder builder,
                                      RexNode conditionExpression,
                                      int index) {
    // Same as the prefixed variant with no prefix, so the alias is just the aggregation name plus
    // the index suffix.
    return toPrefixedCaseAggCall(builderContext, builder, conditionExpression, null, index);
  }

  public static AggCall toPrefixedCaseAggCall(VirtualIndexContext builderContext,
                                              AggregationBuilder builder,
                                              RexNode conditionExpression,
                                              @Nullable String prefix,
                                              int index) {
    // Dispatches like toAggCall, but each result aggregates only rows that satisfy
    // conditionExpression.
    if (builder instanceof CardinalityAggregationBuilder) {
      return toCardinalityCaseAggCall(builderContext, (CardinalityAggregationBuilder) builder, conditionExpression, prefix, index);
    } else if (builder instanceof AvgAggregationBuilder) {
      return toAvgCaseAggCall(builderContext, (AvgAggregationBuilder) builder, conditionExpression, prefix, index);
    } else if (builder instanceof MinAggregationBuilder) {
      return toMinCaseAggCall(builderContext, (MinAggregationBuilder) builder, conditionExpression, prefix, index);
    } else if (builder instanceof MaxAggregationBuilder) {
      return toMaxCaseAggCall(builderContext, (MaxAggregationBuilder) builder, conditionExpression, prefix, index);
    } else if (builder instanceof SumAggregationBuilder) {
      return toSumCaseAggCall(builderContext, (SumAggregationBuilder) builder, conditionExpression, prefix, index);
    } else {
      throw new ElasticsearchParseException("Unsupported aggregation: {}", builder.getWriteableName());
    }
  }

  private static AggCall buildCaseAggCall(VirtualIndexContext builderContext,
                                          SqlAggFunction aggFunction,
                                          boolean distinct, String aggName, RexNode field, RexNode conditionExpression,
                                          int index) {
    // Operands in CASE order: the WHEN condition, the THEN value (the field), then the ELSE value
    // NULL.
    List<RexNode> whenClauses = new ArrayList<>();
    whenClauses.add(conditionExpression);
    whenClauses.add(field);
    whenClauses.add(builderContext.literal(null));

    // Rows failing the condition produce NULL, and SQL aggregates ignore NULLs. COUNT, AVG, MIN,
    // MAX and SUM therefore see only the matching rows.
    RexNode caseExpression = builderContext.getRelBuilder().call(SqlStdOperatorTable.CASE,
            whenClauses.toArray(new RexNode[]{}));

    // The index keeps aliases unique when the same aggregation is built for several conditions:
    // name "avg_price" with index 2 gives "avg_price_2".
    String alias = String.format("%s_%d", aggName, index);
    return builderContext.getRelBuilder().aggregateCall(aggFunction, distinct, null,
            alias, caseExpression);
  }

  public static AggCall toCardinalityCaseAggCall(VirtualIndexContext builderContext,
                                                 CardinalityAggregationBuilder aggregationBuilder,
                                                 RexNode conditionExpression,
                                                 @Nullable String prefix,
                                                 int index) {

    // With prefix "bucket" and name "uniq" the base alias is "bucket_uniq", and buildCaseAggCall
    // then appends the index to make "bucket_uniq_3" for index 3.
    String aggAlias = prefix == null ? aggregationBuilder.getName() :
            String.format("%s_%s", prefix, aggregationBuilder.getName());
    // Distinct is true, so this counts distinct non-null field values among the rows that satisfy
    // the condition.
    return buildCaseAggCall(builderContext, SqlStdOperatorTable.COUNT, true, aggAlias,
            builderContext.toRexNode(aggregationBuilder.field()), conditionExpression, index);
  }

  public static AggCall toAvgCaseAggCall(VirtualIndexContext builderContext,
                                         AvgAggregationBuilder aggregationBuilder,
                                         RexNode conditionExpression,
                                         @Nullable String prefix,
                                         int index) {
    // Validation happens before the CASE is built, so a non-numeric avg field fails with the
    // aggregation's own type name.
    validateAggregationField(builderContext, aggregationBuilder, aggregationBuilder.field());
    String aggAlias = prefix == null ? aggregationBuilder.getName() :
            String.format("%s_%s", prefix, aggregationBuilder.getName());
    return buildCaseAggCall(builderContext, SqlStdOperatorTable.AVG, false, aggAlias,
            builderContext.toRexNode(aggregationBuilder.field()), conditionExpression, index);
  }

  public static AggCall toSumCaseAggCall(VirtualIndexContext builderContext,
                                         SumAggregationBuilder aggregationBuilder,
                                         RexNode conditionExpression,
                                         @Nullable String prefix,
                                         int index) {
    validateAggregationField(builderContext, aggregationBuilder, aggregationBuilder.field());
    String aggAlias = prefix == null ? aggregationBuilder.getName() :
            String.format("%s_%s", prefix, aggregationBuilder.getName());
    // Only rows where the condition holds add to the sum.
    return buildCaseAggCall(builderContext, SqlStdOperatorTable.SUM, false, aggAlias,
            builderContext.toRexNode(aggregationBuilder.field()), conditionExpression, index);
  }

  public static AggCall toMinCaseAggCall(VirtualIndexContext builderContext,
                                         MinAggregationBuilder aggregationBuilder,
                                         RexNode conditionExpression,
                                         @Nullable String prefix,
                                         int index) {
    validateAggregationField(builderContext, aggregationBuilder, aggregationBuilder.field());
    String aggAlias = prefix == null ? aggregationBuilder.getName() :
            String.format("%s_%s", prefix, aggregationBuilder.getName());
    // Min and max also accept date and timestamp columns, as checked by validateAggregationField.
    return buildCaseAggCall(builderContext, SqlStdOperatorTable.MIN, false, aggAlias,
            builderContext.toRexNode(aggregationBuilder.field()), conditionExpression, index);
  }

  public static AggCall toMaxCaseAggCall(VirtualIndexContext builderContext,
                                         MaxAggregationBuilder aggregationBuilder,
                                         RexNode conditionExpression,
                                         @Nullable String prefix,
                                         int index) {
    validateAggregationField(builderContext, aggregationBuilder, aggregationBuilder.field());
    String aggAlias = prefix == null ? aggregationBuilder.getName() :
            String.format("%s_%s", prefix, aggregationBuilder.getName());
    // Rows where the condition is false are NULL inside the CASE and are skipped by MAX.
    return buildCaseAggCall(builderContext, SqlStdOperatorTable.MAX, false, aggAlias,
            builderContext.toRexNode(aggregationBuilder.field()), conditionExpression, index);
  }
}
