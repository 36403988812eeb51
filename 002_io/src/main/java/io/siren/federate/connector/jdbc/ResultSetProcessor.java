package io.siren.federate.connector.jdbc;

import io.siren.federate.connector.ingestion.transform.TransformConfiguration;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.Function;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.Nullable;

/**
 * A stateful helper class for reading a row of data from a JDBC ResultSet
 * <p>
 * This class wraps around access to an actual ResultSet object. It's intended to be used as follows:
 * <ul>
 *     <li>Call {@link ResultSet#next()} to advance from the initial current row to the first row return by a query</li>
 *     <li>Use public methods to load the specific {@link java.time.Instant} objects when processing
 *     a document/row result</li>
 *     <li>Use the {@link #fillRow(Function, Map)} method to extract row contents as an ordered map.</li>
 *     <li>Call {@link ResultSet#next()} to move to the next row</li>
 * </ul>
 * A new instance of this class can be obtained to process a new ResultSet by calling {@link #forResultSet(ResultSet)}.
 */
@NotThreadSafe
public class ResultSetProcessor {
    /**
     * Parallel arrays indexed by zero-based column number; JDBC calls use that number plus one.
     * All are sized from the metadata once and never resized.
     */
    private final String[] columnLabels;
    private final Map<String, Integer> columnIndexes;
    private final int[] columnTypes;
    private final String[] esTypes;
    private final ResultSetConverter[] converters;
    private final JdbcTypeFamily[] families;
    private final Map<String, ResultSetProcessor> typeProcessors;
    protected final SqlDialect dialect;
    protected final ZoneId timezone;
    private final Calendar jdbcCalendar;
    private final ResultSet resultSet;

    /**
     * With a null ResultSet the column count stays 0, so every array is empty, columnIndexes is an
     * empty map and fillRow adds nothing to the map.
     */
    private ResultSetProcessor(@Nullable ResultSet resultSet, SqlDialect dialect, ZoneId timezone, Calendar jdbcCalendar) throws SQLException {
        this.resultSet = resultSet;
        this.dialect = dialect;
        this.timezone = timezone;
        this.typeProcessors = new HashMap<>();

        if (timezone == null) {
            this.jdbcCalendar = null;
        } else {
            this.jdbcCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        }

        int columnCount = 0;
        Map<String, Integer> columnMap = null;
        ResultSetMetaData metadata = null;
        if (resultSet != null) {
            columnMap = new HashMap<>();
            metadata = resultSet.getMetaData();
            columnCount = metadata.getColumnCount();
        }

        // Indexed by zero-based column number
        this.converters = new ResultSetConverter[columnCount];
        this.families = new JdbcTypeFamily[columnCount];
        this.columnLabels = new String[columnCount];
        this.columnTypes = new int[columnCount];
        this.esTypes = new String[columnCount];

        for (int c = 0; c < columnCount; c++) {
            int columnIndex = c + 1;
            String columnName = metadata.getColumnLabel(columnIndex);
            Integer columnType = metadata.getColumnType(columnIndex);
            // With duplicate labels the later column wins in columnMap, so name lookups reach only
            // the last one, while columnLabels keeps every entry.
            columnMap.put(columnName, columnIndex);
            columnLabels[c] = columnName;
            columnTypes[c] = columnType;
            esTypes[c] = ElasticSqlUtils.toElasticFieldType(columnName, columnType, metadata.getPrecision(columnIndex), metadata.getScale(columnIndex));

            ResultSetConverter columnReader;
            JdbcTypeFamily family = JdbcTypeFamily.fromJdbcType(columnType);
            families[c] = family;
            // An unsupported type does not stop construction; the column gets an ErrorColumnReader
            // built from the message instead.
            if (family == null) {
                String message = String.format("Unsupported JDBC type %s for column %s",
                        SqlTypeName.getNameForJdbcType(columnType),
                        columnName);
                columnReader = new ResultSetConverter.ErrorColumnReader(message, resultSet, columnIndex);
            } else {
                switch (family) {
                    case TIMESTAMP:
                        // With a timezone, TIMESTAMP and DATE columns get calendar-aware readers;
                        // without one, the plain readers are used.
                        columnReader = jdbcCalendar == null ? new ResultSetConverter.TimestampReader(resultSet, columnIndex) : new ResultSetConverter.CalendarTimestampReader(resultSet, columnIndex, jdbcCalendar);
                        break;
                    case DATE:
                        columnReader = jdbcCalendar == null ? new ResultSetConverter.DateReader(resultSet, columnIndex) : new ResultSetConverter.CalendarDateReader(resultSet, columnIndex, jdbcCalendar);
                        break;
                    case NUMERIC:
                        // FLOAT, DOUBLE and DECIMAL columns are always read as decimals
                        if (columnType == Types.FLOAT || columnType == Types.DOUBLE || columnType == Types.DECIMAL) {
                            columnReader = new ResultSetConverter.DecimalReader(resultSet, columnIndex);
                            break;
                        }
                        // Other numeric columns are read as integral numbers when their scale is 0, otherwise as decimals
                        if (metadata.getScale(columnIndex) == 0) {
                            columnReader = new ResultSetConverter.NumericReader(resultSet, columnIndex);
                        } else {
                            columnReader = new ResultSetConverter.DecimalReader(resultSet, columnIndex);
                        }
                        break;
                    case CHARACTER:
                    case TIME:
                    case BOOLEAN:
                        columnReader = new ResultSetConverter.ColumnReader(resultSet, columnIndex);
                        break;
                    case ARRAY:
                        // ARRAY, STRUCT and JAVA_OBJECT readers receive this processor rather than
                        // the ResultSet, so nested values can be decoded through getTypeProcessor.
                        columnReader = new ResultSetConverter.ArrayReader(this, columnIndex);
                        break;
                    case STRUCT:
                        columnReader = new ResultSetConverter.StructReader(this, columnIndex);
                        break;
                    case JAVA_OBJECT:
                        columnReader = new ResultSetConverter.MapReader(this, columnIndex);
                        break;
                    default:
                        String message = String.format("Unsupported JDBC type %s for column %s",
                                SqlTypeName.getNameForJdbcType(columnType),
                                columnName);
                        columnReader = new ResultSetConverter.ErrorColumnReader(message, resultSet, columnIndex);
                        break;
                }
            }

            converters[c] = columnReader;
        }

        // Values are one-based JDBC column indexes, matching getColumnValue.
        columnIndexes = columnMap == null ? Collections.emptyMap() : Collections.unmodifiableMap(columnMap);
    }

    /**
     * Constructs a new ResultSetProcessor initialized with a ResultSet object to read
     * during processing. The contents of the ResultSetMetaData are inspected to build
     * out the column readers.
     *
     * @param resultSet    optional ResultSet (set to null if none) that will be used during processing
     * @param dialect      a Calcite SqlDialect.
     * @param timezone     the timezone indicating how to convert types from a ResultSet.
     * @throws SQLException if there is a JDBC exception during processing of an opened ResultSet
     */
    public ResultSetProcessor(@Nullable ResultSet resultSet, SqlDialect dialect, @Nullable ZoneId timezone) throws SQLException {
        this(resultSet, dialect, timezone, timezone == null ? null : Calendar.getInstance(TimeZone.getTimeZone(timezone)));
    }

    /**
     * Creates a new ResultSetProcessor initialized with the contents of another ResultSet.
     *
     * @param resultSet a new ResultSet that implementation should operate on
     * @return an ResultSetProcessor instance associated with this ResultSet
     * @throws SQLException if there is an exception thrown by the JDBC connection
     */
    public ResultSetProcessor forResultSet(ResultSet resultSet) throws SQLException {
        return new ResultSetProcessor(resultSet, this.dialect, this.timezone, this.jdbcCalendar);
    }

    /**
     * Retrieves the ResultSetProcessor instance associated with a SqlUserDefinedType that has
     * been nested inside an ARRAY or STRUCT.
     *
     * @param typeName the type name of the published/SqlUserDefinedType
     * @return an ResultSetProcessor instance to decode the contents of the ARRAY/STRUCT
     */
    public ResultSetProcessor getTypeProcessor(String typeName) {
        ResultSetProcessor resultSetProcessor = typeProcessors.get(typeName);

        // An unknown type name throws rather than returning null.
        if (resultSetProcessor != null) {
            return resultSetProcessor;
        }

        throw new ElasticsearchException("User defined type (UDT) is not yet supported.");
    }

    /**
     * Sub-millisecond nanos are dropped: a Timestamp holding 123456789 nanos within its second
     * contributes 123 ms.
     */
    public static long toEpochMillis(Timestamp timestamp) {
        return timestamp.toInstant().toEpochMilli();
    }

    /**
     * Retrieves the column value at a given 1-based index.
     *
     * @param oneBasedColumnIndex a 1-based JDBC ResultSet column index.
     * @return an object representing the value of the column within the current row
     * @throws SQLException if there is an error with the JDBC driver while fetching values from a row
     */
    public Object getColumnValue(int oneBasedColumnIndex) throws SQLException {
        try {
            // Converts the one-based JDBC index to the zero-based array slot. Only
            // ElasticsearchException is wrapped with the column number; SQLException propagates as
            // thrown.
            return converters[oneBasedColumnIndex - 1].read();
        } catch (ElasticsearchException e) {
            throw new ElasticsearchException("Error on JDBC column {}",
                    e,
                    oneBasedColumnIndex);
        }
    }

    Object getColumnValueOrDefault(int oneBasedColumnIndex, Object undefinedValue) throws SQLException {
        try {
            return converters[oneBasedColumnIndex - 1].convertValue(undefinedValue);
        } catch (ElasticsearchException e) {
            throw new ElasticsearchException("Error on JDBC column {}",
                    e,
                    oneBasedColumnIndex);
        }
    }

    /**
     * Gets a mapped column value for a field name
     *
     * @param name the name of the column to retrieve a value for
     * @return the object value read from the ResultSet
     */
    public Object getValueByName(String name) throws SQLException {
        Integer columnIndex = columnIndexes.get(name);
        // An unknown name yields null, the same result as an SQL NULL in a known column.
        return columnIndex == null ? null : getColumnValue(columnIndex);
    }

    /**
     * Normalizes a column value: a {@link Timestamp} is converted to its epoch milliseconds,
     * any other value is returned as-is.
     *
     * @param value an object value to normalize
     * @return the normalized value
     */
    public static Object normalizeValue(Object value) {
        if (value instanceof Timestamp) {
            // getTime keeps the millisecond part of the nanos, so 10:00:00.123456789 maps to its
            // epoch millis ending in 123.
            return ((Timestamp) value).getTime();
        }

        return value;
    }

    /**
     * Fills a map with the values of the current row, passing each value through a converter.
     *
     * @param valueConverter defined value converter that will return Elasticsearch field values per column
     * @param resultMap      a map that will be populated with field values of Elasticsearch documents
     * @return the given map with the row data inserted
     * @throws SQLException if a column value cannot be read from the ResultSet
     */
    public Map<String, Object> fillRow(Function<Object, Object> valueConverter, Map<String, Object> resultMap) throws SQLException {
        // i is incremented before use, so getColumnValue receives one-based indexes in column
        // order. With duplicate labels the later value overwrites the earlier one in resultMap.
        int i = 0;

        for (String columnLabel : columnLabels) {
            i++;
            resultMap.put(columnLabel, valueConverter.apply(getColumnValue(i)));
        }

        return resultMap;
    }

    public static boolean isTemporalType(Integer jdbcType) {
        // An unmapped JDBC type has a null family and is reported as non-temporal.
        JdbcTypeFamily family = JdbcTypeFamily.fromJdbcType(jdbcType);
        return (family != null && (family == JdbcTypeFamily.DATE || family == JdbcTypeFamily.TIMESTAMP));
    }

    public Instant getInstant(int oneBasedColumnIndex) throws SQLException {
        Object value = getColumnValue(oneBasedColumnIndex);
        if (value == null) {
            return null;
        }

        int c = oneBasedColumnIndex - 1;
        switch (families[c]) {
            case TIMESTAMP:
            case DATE:
                // DATE columns must also read as Timestamp; any other value type fails this cast.
                return ((Timestamp) value).toInstant();
            // A numeric column is read as epoch milliseconds. longValueExact throws
            // ArithmeticException for a fraction or an out-of-range value, so 1.5 fails while 1.0
            // gives 1. Other types, such as Double, are rejected.
            case NUMERIC:
                final Long timestamp;
                if (value instanceof Long) {
                    timestamp = (Long) value;
                } else if (value instanceof BigDecimal) {
                    timestamp = ((BigDecimal) value).longValueExact();
                } else if (value instanceof BigInteger) {
                    timestamp = ((BigInteger) value).longValueExact();
                } else {
                    throw new ElasticsearchException("Could not convert column {} to a timestamp", columnLabels[c]);
                }
                return Instant.ofEpochMilli(timestamp);
            default:
                throw new ElasticsearchException("Could not convert column {} to a timestamp", columnLabels[c]);
        }
    }

    public Object getNumber(String columnName) throws SQLException {
        Object value = resultSet.getObject(columnName);
        if (value instanceof BigInteger) {
            return ResultSetConverter.toLongOrDecimal((BigInteger) value);
        }

        BigDecimal bigDecimal = resultSet.getBigDecimal(columnName);
        if (bigDecimal == null) {
            return null;
        }
        try {
            return bigDecimal.longValueExact();
        } catch (ArithmeticException e) {
            return ResultSetConverter.toDoubleOrString(bigDecimal);
        }
    }

    public Double getDouble(String columnName) throws SQLException {
        try {
            // getDouble returns 0.0 for SQL NULL, so wasNull is the only way to tell NULL from a
            // real zero.
            double result = resultSet.getDouble(columnName);
            if (resultSet.wasNull()) {
                return null;
            }
            return result;
        } catch (Exception ex) {
            // Fallback for drivers that reject getDouble on this column: only BigDecimal and Long
            // values are converted, and anything else is an error.
            Object value = resultSet.getObject(columnName);
            if (resultSet.wasNull()) {
                return null;
            }

            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).doubleValue();
            }

            if (value instanceof Long) {
                return ((Long) value).doubleValue();
            }

            throw new ElasticsearchException("Could not parse {} as a double", columnName);
        }
    }

    boolean hasColumn(String keyFieldName) {
        return columnIndexes.containsKey(keyFieldName);
    }

    public int getColumnIndex(String fieldName) {
        // Returns 0 for an unknown name; 0 is never a valid one-based JDBC index.
        return Optional.ofNullable(columnIndexes.get(fieldName)).orElse(0);
    }

    Map<String, Integer> getColumnIndexes() {
        return columnIndexes;
    }

    int getColumnCount() {
        return columnLabels.length;
    }

    /**
     * Zero-based, unlike getColumnType, which takes a one-based index.
     */
    String getEsType(int zeroBasedColumn) {
        return esTypes[zeroBasedColumn];
    }

    /**
     * Retrieve the SQL type for a column given a one-based column index
     *
     * @param oneBasedColumn the 1-indexed column to retrieve the type for
     * @return the SQL integer type for the column
     */
    public int getColumnType(int oneBasedColumn) {
        return columnTypes[oneBasedColumn - 1];
    }

    /**
     * Retrieves the column label for the current ResultSet::getMetaData
     *
     * @param zeroBasedColumn the zero-indexed column to retrieve the label for
     * @return the string label for the column
     */
    public String getColumnLabel(int zeroBasedColumn) {
        return columnLabels[zeroBasedColumn];
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    /**
     * Gets a list of {@code TransformConfiguration} objects that contains information about how to create Elasticsearch documents from this result set.
     *
     * @return the list of {@code TransformConfiguration} instances
     */

    public List<TransformConfiguration> getTransforms() {
        List<TransformConfiguration> transforms = new ArrayList<>();
        for (String columnLabel : columnLabels) {
            transforms.add(TransformConfiguration.forColumn(columnLabel));
        }
        return transforms;
    }

    public Map<String, String> fillEsTypes(Map<String, String> typesMap) {
        Objects.requireNonNull(typesMap, "The typesMap map is null");

        int i = 0;
        for (String columnLabel : columnLabels) {
            // esTypes runs parallel to columnLabels. A null type leaves any existing entry in
            // typesMap for that label untouched.
            String columnEsType = esTypes[i++];
            if (columnEsType != null) {
                typesMap.put(columnLabel, columnEsType);
            }
        }

        return typesMap;
    }

    /**
     * Reads a chunk from the result set to a list of rows of a given size. Will advance the result set.
     *
     * @param rowLimit      the row limit to fetch.
     * @param maxStringSize the max string size
     * @param results       the list of results to append.
     * @return all rows read within the limit, unless an exception occurs.
     * @throws SQLException in case the reading rows from the result set fails.
     */
    public List<Map<String, Object>> readRows(int rowLimit, int maxStringSize, final ArrayList<Map<String, Object>> results) throws SQLException {
        // Rows are appended to the caller's list, and that same list is returned.
        Objects.requireNonNull(results, "The results list is null");

        while (rowLimit-- > 0 && resultSet.next()) {
            Map<String, Object> result = fillRow(
                    v -> {
                        // Non-string values are normalized, so Timestamps become epoch millis.
                        // Strings are cut to maxStringSize chars: "abcdef" with a limit of 4
                        // becomes "abcd".
                        if (!(v instanceof String)) return normalizeValue(v);
                        String s = (String) v;
                        return s.length() > maxStringSize ? s.substring(0, maxStringSize) : s;
                    },
                    new LinkedHashMap<>()
            );
            results.add(result);
        }

        return results;
    }
}
