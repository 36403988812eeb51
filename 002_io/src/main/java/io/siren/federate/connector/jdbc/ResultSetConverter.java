/*
 * Reads one column of the current ResultSet row and normalizes the value into plain Java values.
 * Each reader binds a result set and a column index. read() fetches the value and returns null
 * when wasNull reports SQL NULL. convertValue() applies the same conversion to a value already in
 * hand, such as an array element or a struct attribute. Big numbers become a long, double or
 * string, whichever holds them without losing precision. Arrays and structs convert recursively;
 * structs become ordered maps keyed by the attribute names that the ResultSetProcessor reports for
 * the struct's SQL type.
 */
package io.siren.federate.connector.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.Array;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.elasticsearch.ElasticsearchException;

/**
 * Extracts a value from a {@link ResultSet} column and converts values read from it.
 */
interface ResultSetConverter {
    /**
     * Base reader: read returns the driver's object as is, and convertValue passes values through
     * unchanged.
     */
    class ColumnReader implements ResultSetConverter {
        protected final ResultSet resultSet;
        protected final int columnIndex;

        ColumnReader(ResultSet resultSet, int columnIndex) {
            this.resultSet = resultSet;
            this.columnIndex = columnIndex;
        }

        @Override
        public Object read() throws SQLException {
            final Object value = resultSet.getObject(columnIndex);
            // wasNull only reflects the last get call on the row, so it is checked right after
            // getObject.
            return resultSet.wasNull() ? null : value;
        }

        @Override
        public Object convertValue(Object value) throws SQLException {
            return value;
        }
    }

    class ErrorColumnReader extends ColumnReader {
        private final String errorMessage;

        ErrorColumnReader(String errorMessage, ResultSet resultSet, int columnIndex) {
            super(resultSet, columnIndex);
            this.errorMessage = errorMessage;
        }

        @Override
        public Object read() throws SQLException {
            // Fails only when a row is actually read, carrying the stored message; convertValue is
            // inherited and passes values through.
            throw new SQLException(errorMessage);
        }
    }

    class TimestampReader extends ColumnReader {
        TimestampReader(ResultSet resultSet, int columnIndex) {
            super(resultSet, columnIndex);
        }

        @Override
        public Object read() throws SQLException {
            final Timestamp timestamp = resultSet.getTimestamp(columnIndex);
            return resultSet.wasNull() ? null : timestamp;
        }
    }

    class CalendarTimestampReader extends ColumnReader {
        private final Calendar calendar;

        CalendarTimestampReader(ResultSet resultSet, int columnIndex, Calendar jdbcCalendar) {
            super(resultSet, columnIndex);
            this.calendar = jdbcCalendar;
        }

        @Override
        public Object read() throws SQLException {
            // The calendar gives the driver the time zone to use when building the timestamp.
            final Timestamp timestamp = resultSet.getTimestamp(columnIndex, calendar);
            return resultSet.wasNull() ? null : timestamp;
        }
    }

    class DateReader extends ColumnReader {
        DateReader(ResultSet resultSet, int columnIndex) {
            super(resultSet, columnIndex);
        }

        @Override
        public Object read() throws SQLException {
            final Date sqlDate = resultSet.getDate(columnIndex);
            // wasNull is tested before getTime, so a NULL date never dereferences null. A non-null
            // date becomes a Timestamp with the same epoch milliseconds.
            return resultSet.wasNull() ? null : new Timestamp(sqlDate.getTime());
        }
    }

    class CalendarDateReader extends ColumnReader {
        private final Calendar calendar;

        CalendarDateReader(ResultSet resultSet, int columnIndex, Calendar jdbcCalendar) {
            super(resultSet, columnIndex);
            this.calendar = jdbcCalendar;
        }

        @Override
        public Object read() throws SQLException {
            final Date sqlDate = resultSet.getDate(columnIndex, calendar);
            return resultSet.wasNull() ? null : new Timestamp(sqlDate.getTime());
        }
    }

    class UndefinedObjectReader extends ColumnReader {
        UndefinedObjectReader(ResultSet resultSet, int columnIndex) {
            super(resultSet, columnIndex);
        }

        @Override
        public Object read() throws SQLException {
            final Object undefinedValue = resultSet.getObject(columnIndex);
            // Only BigDecimal and BigInteger are rewritten; every other driver object is returned
            // unchanged.
            return resultSet.wasNull() ? null : normalizeNumber(undefinedValue);
        }

        @Override
        public Object convertValue(Object undefinedObject) {
            return normalizeNumber(undefinedObject);
        }
    }

    /**
     * Reads the bound column of the row the result set is currently positioned on.
     */
    Object read() throws SQLException;

    /**
     * Converts a value obtained elsewhere using the reader's rules, without reading from the
     * result set.
     */
    Object convertValue(Object value) throws SQLException;


    // Converts a big decimal or a big integer into a long, a double or a string
    // to avoid losing precision
    static Object normalizeNumber(Object undefinedValue) {
        // Other types, including null, are returned unchanged.
        if (undefinedValue instanceof BigDecimal) {
            return toDoubleOrString((BigDecimal) undefinedValue);
        } else if (undefinedValue instanceof BigInteger) {
            return toLongOrDecimal((BigInteger) undefinedValue);
        }
        return undefinedValue;
    }

    /**
     * Converts a big integer into a long, or else into a double or a string
     * to avoid losing precision
     */
    static Object toLongOrDecimal(BigInteger value) {
        try {
            return value.longValueExact();
        } catch (ArithmeticException e) {
            // Out of the long range: convert it as a big decimal
            return toDoubleOrString(new BigDecimal(value));
        }
    }

    /**
     * Converts a big decimal to a double or a string
     * to avoid losing precision
     */
    static Object toDoubleOrString(BigDecimal value) {
        final double doubleValue = value.doubleValue();
        // Values beyond double range, such as 1E400, take the else branch and raise an exception.
        if (doubleValue != Double.POSITIVE_INFINITY && doubleValue != Double.NEGATIVE_INFINITY) {
            // Rounds the double to 16 significant digits (DECIMAL64) before comparing; compareTo
            // ignores scale. For 0.1 this gives 0.1000000000000000, which equals 0.1, so the
            // double is returned. For 2^63 = 9223372036854775808 it gives 9.223372036854776E18,
            // which is not equal, so the plain string is returned.
            final BigDecimal bigDecimal = new BigDecimal(doubleValue, MathContext.DECIMAL64);
            // check if any precision is lost when converting to double
            if (bigDecimal.compareTo(value) == 0) {
                return doubleValue;
            } else {
                // Preserve precision by serializing back to a string.
                return value.toPlainString();
            }
        } else {
            throw new ElasticsearchException("Could not convert {} to a double value.", value.toPlainString());
        }
    }

    class NumericReader extends ColumnReader {
        NumericReader(ResultSet resultSet, int columnIndex) {
            super(resultSet, columnIndex);
        }

        @Override
        public Object read() throws SQLException {
            final Object undefinedValue = resultSet.getObject(columnIndex);
            if (resultSet.wasNull()) {
                return null;
            }
            return numberOrDefault(undefinedValue, () -> {
                // First we try to return the value as a long
                try {
                    // For values that are not big numbers, asks the driver for a long; for
                    // example, an Integer 7 becomes 7L. If that throws, the originally fetched
                    // object is returned.
                    return resultSet.getLong(columnIndex);
                } catch (final Exception e) {
                    // We give up and return the object we
                    // fetched at the beginning.
                    return undefinedValue;
                }
            });
        }

        @Override
        public Object convertValue(Object undefinedObject) {
            // Values outside a result set, such as array elements, have no getLong fallback, so
            // values that are not big numbers pass through unchanged.
            return normalizeLong(undefinedObject);
        }
    }

    static Object numberOrDefault(Object undefinedValue, Supplier<Object> defaultSupplier) {
        // Big integers and big decimals are first represented as a long when they fit,
        // otherwise as a double or a string.
        if (undefinedValue instanceof BigInteger) {
            return toLongOrDecimal((BigInteger) undefinedValue);
        } else if (undefinedValue instanceof BigDecimal) {
            try {
                // Example: 42.00 returns 42L, while 42.5 has a fractional part, throws, and
                // returns the double 42.5.
                return ((BigDecimal) undefinedValue).longValueExact();
            } catch (final ArithmeticException e) {
                // The value has a scale or is out of the long range: convert it to a double,
                // or to a string containing the original value if the double loses precision.
                return toDoubleOrString((BigDecimal) undefinedValue);
            }
        } else {
            return defaultSupplier.get();
        }
    }

    static Object normalizeLong(Object undefinedValue) {
        return numberOrDefault(undefinedValue, () -> undefinedValue);
    }

    class ArrayReader extends ColumnReader {
        private final ResultSetProcessor processor;

        ArrayReader(ResultSetProcessor resultSetProcessor, int columnIndex) {
            super(resultSetProcessor.getResultSet(), columnIndex);
            this.processor = resultSetProcessor;
        }

        @Override
        public Object read() throws SQLException {
            final Array sqlArray = resultSet.getArray(columnIndex);
            return resultSet.wasNull() ? null : convertArray(processor, sqlArray);
        }

        @Override
        public Object convertValue(Object undefinedObject) throws SQLException {
            return convertArray(processor, undefinedObject);
        }
    }

    static Object convertArray(ResultSetProcessor processor, Object value) throws SQLException {
        if (value instanceof Array) {
            final Array sqlArray = (Array) value;
            final int baseType = sqlArray.getBaseType();
            final JdbcTypeFamily jdbcTypeFamily = JdbcTypeFamily.fromJdbcType(baseType);
            if (jdbcTypeFamily == null) {
                throw new ElasticsearchException("Unsupported JDBC type {} on array {}.", baseType,
                    sqlArray.getClass().getName());
            }
            final ValueConverter converter;
            switch (jdbcTypeFamily) {
                case NUMERIC:
                    // Floating and DECIMAL base types keep fractions through normalizeNumber, so a
                    // DECIMAL 42.00 becomes 42.0. Any other numeric base type uses normalizeLong,
                    // where 42.00 becomes 42L.
                    if (baseType == Types.DOUBLE || baseType == Types.FLOAT || baseType == Types.DECIMAL) {
                        converter = ResultSetConverter::normalizeNumber;
                    } else {
                        converter = ResultSetConverter::normalizeLong;
                    }
                    break;
                case TIME:
                case CHARACTER:
                case BOOLEAN:
                    // A null converter means the driver's array is returned as is, without
                    // copying.
                    converter = null;
                    break;
                case ARRAY:
                    // Nested arrays convert recursively, and null elements stay null.
                    converter = element -> element == null ? null : convertArray(processor, element);
                    break;
                case STRUCT:
                    converter = element -> convertStructObject(processor, element);
                    break;
                case JAVA_OBJECT:
                    converter = ResultSetConverter::checkMapValue;
                    break;
                default:
                    throw new ElasticsearchException("Unsupported JDBC type {} on array {}", baseType, sqlArray);
            }
            // The driver must return an Object[] here. The converted array keeps the same length
            // and element order.
            final Object[] nativeArray = (Object[]) sqlArray.getArray();
            if (converter == null) {
                return nativeArray;
            } else {
                final Object[] convertedArray = new Object[nativeArray.length];
                int pos = 0;
                for (Object element : nativeArray) {
                    convertedArray[pos++] = converter.convert(element);
                }
                return convertedArray;
            }
        } else {

            throw new ElasticsearchException("Type not supported as an array {}.", value.getClass().getName());
        }
    }

    class StructReader extends ColumnReader {
        private ResultSetProcessor processor;

        StructReader(ResultSetProcessor resultSetProcessor, int columnIndex) {
            super(resultSetProcessor.getResultSet(), columnIndex);
            this.processor = resultSetProcessor;
        }

        @Override
        public Object read() throws SQLException {
            final Object value = resultSet.getObject(columnIndex);
            if (resultSet.wasNull()) {
                return null;
            } else {
                if (value instanceof StructReader) {
                    return convertStruct(processor, (Struct) value);
                } else {
                    return convertStructObject(processor, value);
                }
            }
        }

        @Override
        public Object convertValue(Object undefinedObject) throws SQLException {
            return convertStructObject(processor, undefinedObject);
        }
    }

    static Object convertStructObject(ResultSetProcessor processor, Object value) throws SQLException {
        if (value instanceof Struct) {
            return convertStruct(processor, (Struct) value);
        } else {
            throw new ElasticsearchException("Non standard JDBC struct value: {}.", value);
        }
    }

    static Object convertStruct(ResultSetProcessor processor, Struct struct) throws SQLException {
        // The type processor supplies attribute names and per-attribute conversion for the
        // struct's SQL type, matched by position. For a type whose columns are name and age,
        // attributes ("a", 3) yield a map with keys name then age, each value converted;
        // LinkedHashMap keeps that order.
        final ResultSetProcessor typeResultSetProcessor = processor.getTypeProcessor(struct.getSQLTypeName());
        final Object[] attributes = struct.getAttributes();
        final Map<String, Object> result = new LinkedHashMap<>();
        int pos = 0;
        for (Object attribute : attributes) {
            result.put(typeResultSetProcessor.getColumnName(pos),
                typeResultSetProcessor.convertValue(pos, attribute));
            pos++;
        }
        return result;
    }

    class MapReader extends ColumnReader {
        MapReader(ResultSetProcessor resultSetProcessor, int columnIndex) {
            super(resultSetProcessor.getResultSet(), columnIndex);
        }

        @Override
        public Object read() throws SQLException {
            final Object value = resultSet.getObject(columnIndex);
            if (resultSet.wasNull()) {
                return null;
            } else {
                return checkMapValue(value);
            }
        }

        @Override
        public Object convertValue(Object object) throws SQLException {
            return checkMapValue(object);
        }
    }

    static Object checkMapValue(Object value) throws SQLException {
        // Only Map values are accepted; anything else, null included, raises an exception.
        if (value instanceof Map) {
            return value;
        } else {
            throw new ElasticsearchException("Non standard JDBC object value: {}.", value);
        }
    }

    @FunctionalInterface
    interface ValueConverter {
        Object convert(Object value) throws SQLException;
    }
}
