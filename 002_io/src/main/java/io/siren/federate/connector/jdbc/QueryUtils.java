/*
 * Static helpers for a JDBC connector: they map JDBC type codes to Calcite and Elasticsearch field
 * types, map date-histogram intervals to Calcite time units, escape dots in column names, and turn
 * a Calcite plan into dialect SQL. buildNativeQuery is the main path. It builds a converter
 * through createConverter and renders the plan. For a top-level Sort with a fetch on Oracle (when
 * the wrapper asks for it) or Spark, it wraps the rendered SQL in a row-number query that applies
 * offset and fetch itself. The Spark path relies on stripLimitClause and buildSortField. The class
 * holds no mutable state.
 */
package io.siren.federate.connector.jdbc;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.calcite.avatica.util.TimeUnitRange;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.dialect.OracleSqlDialect;
import org.apache.calcite.sql.dialect.SparkSqlDialect;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.Rounding;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.mapper.NumberFieldMapper;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;

import io.siren.federate.connector.dialect.OracleDialectWrapper;

/**
 * JDBC DataSource utils that helps generate JDBC-compliant queries.
 */
public class QueryUtils {

    /**
     * Upper bound, in characters, applied by truncateSql.
     */
    private static final int MAX_SQL_LENGTH = 1024;

    /**
     * Evaluates to "_SIREN_INTERNAL_RN". It is the row-number column alias in the wrapped Oracle
     * (offset above zero) and Spark queries, where it appears as an extra result column.
     */
    private static final String ROW_NUMBER_ALIAS = String.format("%s_RN", "_SIREN_INTERNAL");

    /**
     * Converts JDBC type to internal {@link SqlTypeName} type
     *
     * @param jdbcType JDBC numeric type
     * @return type name of the same data type
     */

    public static SqlTypeName toSqlTypeName(int jdbcType) {
        // The codes -101 and -102 both map to TIMESTAMP_WITH_LOCAL_TIME_ZONE; every other code
        // goes through Calcite's own lookup.
        switch (jdbcType) {
            case -101:
            case -102:
                return SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE;
        }
        return SqlTypeName.getNameForJdbcType(jdbcType);
    }

    public static TimeUnitRange toTimeUnitRange(DateHistogramInterval interval) {
        TimeUnitRange result = null;
        // Named calendar units are looked up first; null here means the string is a fixed interval
        // such as "90m" or "2d".
        Rounding.DateTimeUnit unit = DateHistogramAggregationBuilder.DATE_FIELD_UNITS.getOrDefault(interval.toString(), null);
        if (unit == null) {
            // A fixed interval picks the largest unit with at least one whole count. "90m" is 1
            // whole hour, so HOUR; "36h" gives DAY; "500ms" matches nothing and reaches the
            // exception below. An unparsable string throws from parseTimeValue itself.
            TimeValue timeValue = TimeValue.parseTimeValue(interval.toString(), null, "connector.interval");
            if (timeValue.days() >= 1) {
                result = TimeUnitRange.DAY;
            } else if (timeValue.hours() >= 1) {
                result = TimeUnitRange.HOUR;
            } else if (timeValue.minutes() >= 1) {
                result = TimeUnitRange.MINUTE;
            } else if (timeValue.seconds() >= 1) {
                result = TimeUnitRange.SECOND;
            }
        } else {
            // A calendar unit not listed in this switch leaves result null and ends in the
            // exception below.
            switch (unit) {
                case SECOND_OF_MINUTE:
                    result = TimeUnitRange.SECOND;
                    break;
                case MINUTES_OF_HOUR:
                    result = TimeUnitRange.MINUTE;
                    break;
                case HOUR_OF_DAY:
                    result = TimeUnitRange.HOUR;
                    break;
                case WEEK_OF_WEEKYEAR:
                    result = TimeUnitRange.WEEK;
                    break;
                case DAY_OF_MONTH:
                    result = TimeUnitRange.DAY;
                    break;
                case MONTH_OF_YEAR:
                    result = TimeUnitRange.MONTH;
                    break;
                case YEAR_OF_CENTURY:
                    result = TimeUnitRange.YEAR;
                    break;
            }
        }

        // Single failure point for both branches, so callers never get null back.
        if (result == null) {
            throw new ElasticsearchParseException("Unsupported date histogram interval range: {}", interval.toString());
        }

        return result;

    }

    /**
     * Hour and smaller units count as intra-day; DAY, WEEK, MONTH, YEAR and every other value
     * return false. A null argument throws NullPointerException, since equals is called on it.
     */
    public static boolean isIntraDayRange(TimeUnitRange timeUnitRange) {
        if (timeUnitRange.equals(TimeUnitRange.HOUR) ||
            timeUnitRange.equals(TimeUnitRange.MINUTE) ||
            timeUnitRange.equals(TimeUnitRange.SECOND) ||
            timeUnitRange.equals(TimeUnitRange.MILLISECOND)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the value as epoch milliseconds and renders it in the given zone; for example 0 with
     * "UTC" is midnight of 1970-01-01. ZoneId.of throws on an unknown zone id.
     */
    public static String formatTimestamp(long utcTimestamp, String timezone, DateTimeFormatter formatter) {
        ZonedDateTime dateTime = Instant.ofEpochMilli(utcTimestamp).atZone(ZoneId.of(timezone));
        return dateTime.format(formatter);
    }

    /**
     * Casts without checking, so callers must test instanceof Sort first. Rejecting
     * offset-without-fetch means a null fetch in buildNativeQuery always comes with a null offset.
     */
    private static Sort requireSort(RelNode node) {
        Sort sort = (Sort) node;
        if (sort.fetch == null && sort.offset != null) {
            throw new ElasticsearchException("Unexpected offset without fetch");
        }
        return sort;
    }

    private static DialectRelToSqlConverter createConverter(SqlDialect sqlDialect, @Nullable RelFieldCollation.NullDirection sortNullDirection) {
        try {
            // Construction runs inside a privileged block, so it uses this code's own permissions
            // when a security manager is active. A checked failure is rethrown as
            // ElasticsearchException.
            return AccessController.doPrivileged((PrivilegedExceptionAction<DialectRelToSqlConverter>) () ->
                new DialectRelToSqlConverter(sqlDialect, sortNullDirection));
        } catch (PrivilegedActionException e) {
            throw new ElasticsearchException("Unable to instantiate the sql converter.", e);
        }
    }

    /**
     * Given the Calcite execution plan this method will construct a according JDBC query.
     * @return String representing an JDBC query
     */
    static String buildNativeQuery(RelNode node, SirenJdbcConvention convention,
                                   @Nullable RelFieldCollation.NullDirection sortNullDirection,
                                   String idField) {
        final SqlDialect sqlDialect = convention.getDialect();
        final DialectRelToSqlConverter relToSqlConverter = createConverter(sqlDialect, sortNullDirection);
        // Renders the plan's root as a full statement; every case not wrapped below returns this
        // SQL as it stands.
        final SqlNode result = relToSqlConverter.visitChild(0, node).asStatement();
        if (node instanceof Sort) {
            final Sort sort = requireSort(node);
            if (sort.fetch != null) {
                // Fetch and offset are parsed from their text form, so they must be integer
                // literals; anything else throws NumberFormatException.
                final int fetch = Integer.parseInt(sort.fetch.toString());
                final int offset = sort.offset == null ? 0 : Integer.parseInt(sort.offset.toString());
                // The cast needs an Oracle dialect here to be an OracleDialectWrapper. Only
                // wrappers that ask for ROWNUM wrapping get it; the rest fall through to the
                // generic return.
                if (sqlDialect instanceof OracleSqlDialect &&
                    ((OracleDialectWrapper) sqlDialect).requiresRowNumberWrapper()) {
                    final String subQuery = result.toSqlString(convention.getDialect()).toString();
                    final StringBuilder wrapperBuilder = new StringBuilder();
                    // With no offset, ROWNUM alone caps the rows: fetch 10 gives WHERE ROWNUM <=
                    // 10, with no extra column.
                    if (offset == 0) {
                        return wrapperBuilder
                            .append("SELECT * FROM (\n")
                            .append(subQuery)
                            .append("\n) WHERE ROWNUM <= ")
                            .append(fetch)
                            .toString();
                    }
                    // ROWNUM cannot take a lower bound directly. The inner query numbers rows
                    // under ROW_NUMBER_ALIAS up to offset+fetch, and the outer query keeps those
                    // above offset. For example, offset 20 and fetch 10 keeps numbers 21 to 30.
                    return wrapperBuilder
                        .append("SELECT * FROM (\n")
                        .append("SELECT \"_SIREN_INNER\".*, ROWNUM \"")
                        .append(ROW_NUMBER_ALIAS)
                        .append("\" FROM (\n")
                        .append(subQuery)
                        .append(") \"_SIREN_INNER\" ")
                        .append("\nWHERE ROWNUM <= ")
                        .append(offset+fetch)
                        .append(") ")
                        .append("\nWHERE \"")
                        .append(ROW_NUMBER_ALIAS)
                        .append("\" > ")
                        .append(offset)
                        .toString();
                }
                if (sqlDialect instanceof SparkSqlDialect) {
                    // The generated LIMIT is removed because the row-number filter replaces it;
                    // otherwise the inner query would cap rows before the offset is skipped.
                    final String subQuery = stripLimitClause(result.toSqlString(convention.getDialect()).toString());
                    final StringBuilder wrapperBuilder = new StringBuilder();
                    // escape with backticks
                    final String sortField = buildSortField(idField, sort, '`');

                    // Offset 0 needs only the upper bound, so fetch 10 keeps numbers 1 to 10. Both
                    // Spark branches add the row-number column to the output.
                    if (offset == 0) {
                        return wrapperBuilder
                            .append("SELECT * FROM (\n")
                            .append("SELECT *,ROW_NUMBER() OVER(ORDER BY ")
                            .append(sortField)
                            .append(") AS `")
                            .append(ROW_NUMBER_ALIAS)
                            .append("` FROM (\n")
                            .append(subQuery)
                            .append('\n')
                            .append(')')
                            .append(") ")
                            .append("\nWHERE `")
                            .append(ROW_NUMBER_ALIAS)
                            .append("` <= ")
                            .append(offset+fetch)
                            .toString();
                    }
                    // Numbering starts at 1, so offset 20 and fetch 10 keeps row numbers 21 to 30.
                    return wrapperBuilder
                        .append("SELECT * FROM (\n")
                        .append("SELECT *,ROW_NUMBER() OVER(ORDER BY ")
                        .append(sortField)
                        .append(") AS `")
                        .append(ROW_NUMBER_ALIAS)
                        .append("` FROM (\n")
                        .append(subQuery)
                        .append('\n')
                        .append(')')
                        .append(") ")
                        .append("\nWHERE `")
                        .append(ROW_NUMBER_ALIAS)
                        .append("` > ")
                        .append(offset)
                        .append(" AND `")
                        .append(ROW_NUMBER_ALIAS)
                        .append("` <= ")
                        .append(offset+fetch)
                        .toString();


                }
            }
        }
        // Other dialects, non-sort roots and sorts without fetch return the converter's SQL
        // unchanged.
        return result.toSqlString(convention.getDialect()).getSql();
    }

    /**
     * Each field collation's string form is joined with commas, unquoted. The id field is used
     * only when no collation yields one, wrapped in quoteCharacter: id with '`' gives `id`. If
     * neither is present, it throws.
     */
    @Nonnull
    private static String buildSortField(String idField, Sort sort, char quoteCharacter) {
        if (!sort.getCollationList().isEmpty()) {
            final List<String> sorts =  new ArrayList<>(sort.getCollationList().size());
            sort.getCollationList().forEach(c -> c.getFieldCollations().forEach(f -> sorts.add(f.toString())));
            if (!sorts.isEmpty()) {
                return StringUtils.join(sorts, ',');
            }
        }

        if (idField != null) {
            return quoteCharacter + idField + quoteCharacter;
        }

        throw new ElasticsearchException("No valid sort field found.");

    }

    /**
     * Cuts at the first newline followed by "LIMIT ", dropping it and everything after; SQL
     * without that sequence is returned unchanged.
     */
    private static String stripLimitClause(String sql) {
        int idx = sql.indexOf("\nLIMIT ");
        return idx == -1 ? sql : sql.substring(0, idx);
    }


    /**
     * Returns an Elasticsearch field type name, or null when the code maps to no family or to one
     * not handled below.
     */
    public static String toElasticFieldType(String columnName, Integer jdbcType, Integer precision, Integer scale) {
        JdbcTypeFamily family = JdbcTypeFamily.fromJdbcType(jdbcType);
        if (family == null) {
            return null;
        }
        switch (family) {
            case NUMERIC:
                switch (jdbcType) {
                    case Types.INTEGER:
                    case Types.SMALLINT:
                    case Types.TINYINT:
                    case Types.BIGINT:
                        return NumberFieldMapper.NumberType.LONG.typeName();
                    case Types.FLOAT:
                    case Types.DECIMAL:
                    case Types.DOUBLE:
                        return NumberFieldMapper.NumberType.DOUBLE.typeName();
                }
                // A numeric-family code not listed above becomes double when precision is positive
                // (precision 10 gives double), and long when precision is null or zero.
                if (null != precision && precision > 0) {
                    return NumberFieldMapper.NumberType.DOUBLE.typeName();
                }
                return NumberFieldMapper.NumberType.LONG.typeName();
            // Text and TIME values both become keyword, while DATE and TIMESTAMP become date.
            case CHARACTER:
                return "keyword";
            case BOOLEAN:
                return "boolean";
            case TIMESTAMP:
            case DATE:
                return "date";
            case TIME:
                return "keyword";
        }
        return null;
    }

    /**
     * Dots become "%2E" because Elasticsearch reads dots in field names as object paths. "a.b"
     * becomes "a%2Eb", and unescapeFieldName turns it back.
     */
    public static String escapeFieldName(String columnName) {
        return StringUtils.replace(columnName, ".", "%2E");
    }

    public static String unescapeFieldName(String esFieldName) {
        return StringUtils.replace(esFieldName, "%2E", ".");
    }

    /**
     * Detects names that carry the marker written by escapeFieldName.
     */
    public static boolean containsEscapedDot(String columnName) {
        return StringUtils.contains(columnName, "%2E");
    }

    /**
     * Keeps at most the first MAX_SQL_LENGTH characters; a null argument throws
     * NullPointerException from length().
     */
    public static String truncateSql(String sqlQuery) {
        if (sqlQuery.length() > MAX_SQL_LENGTH) {
            return StringUtils.substring(sqlQuery, 0, MAX_SQL_LENGTH);
        }
        return sqlQuery;
    }
}
