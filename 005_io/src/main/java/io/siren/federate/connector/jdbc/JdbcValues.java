/*
 * Turns JDBC column values into values that can go into a document. Each reader is bound to one
 * result set column: readValue pulls the current row's value and maps SQL NULL to null, and
 * convertValue applies the same conversion to a value already extracted, such as an array element.
 * Big numbers become long or double when nothing is lost and plain strings otherwise. Arrays and
 * structs are converted recursively, and structs become ordered maps named and converted by the
 * ResultSetProcessor for their SQL type.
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
 * Implementations read the column given at construction from the result set's current row, so
 * readValue is only meaningful while the cursor is on a row.
 */
public interface JdbcValues {

  /**
   * Read from a result set, returning the data type appropriate for the field.
   */
  Object readValue() throws SQLException;

  /**
   * Convert a nested field value to something that can go in the resulting document.
   */
  Object convertValue(Object value) throws SQLException;

  static class BaseValueReader implements JdbcValues {
    protected final ResultSet resultSet;
    protected final int columnIndex;

    BaseValueReader(ResultSet resultSet, int columnIndex) {
      this.resultSet = resultSet;
      this.columnIndex = columnIndex;
    }

    @Override
    public Object readValue() throws SQLException {
      Object value = resultSet.getObject(columnIndex);
      // wasNull only reports on the last getter called, so it must come after getObject; the
      // readers below that read a value keep the same order.
      return resultSet.wasNull() ? null : value;
    }

    @Override
    public Object convertValue(Object value) throws SQLException {
      return value;
    }
  }

  /**
   * Used for a column that cannot be read: each readValue call throws an SQLException with the
   * stored message, while the inherited convertValue returns its input unchanged.
   */
  static class ErrorValueReader extends BaseValueReader {
    private final String errorMessage;

    ErrorValueReader(String errorMessage, ResultSet resultSet, int columnIndex) {
      super(resultSet, columnIndex);
      this.errorMessage = errorMessage;
    }

    @Override
    public Object readValue() throws SQLException {
      throw new SQLException(errorMessage);
    }
  }

  static class TimestampValueReader extends BaseValueReader {
    TimestampValueReader(ResultSet resultSet, int columnIndex) {
      super(resultSet, columnIndex);
    }

    @Override
    public Object readValue() throws SQLException {
      Timestamp timestamp = resultSet.getTimestamp(columnIndex);
      return resultSet.wasNull() ? null : timestamp;
    }
  }

  /**
   * The calendar is handed to the driver, which uses it to build the timestamp when the database
   * stores no time zone.
   */
  static class CalendarTimestampValueReader extends BaseValueReader {
    private final Calendar calendar;

    CalendarTimestampValueReader(ResultSet resultSet, int columnIndex, Calendar jdbcCalendar) {
      super(resultSet, columnIndex);
      this.calendar = jdbcCalendar;
    }

    @Override
    public Object readValue() throws SQLException {
      Timestamp timestamp = resultSet.getTimestamp(columnIndex, calendar);
      return resultSet.wasNull() ? null : timestamp;
    }
  }

  static class DateValueReader extends BaseValueReader {
    DateValueReader(ResultSet resultSet, int columnIndex) {
      super(resultSet, columnIndex);
    }

    @Override
    public Object readValue() throws SQLException {
      Date sqlDate = resultSet.getDate(columnIndex);
      // The java.sql.Date is turned into a Timestamp with the same epoch milliseconds, so date
      // columns come out as the same type as timestamp columns.
      return resultSet.wasNull() ? null : new Timestamp(sqlDate.getTime());
    }
  }

  static class CalendarDateValueReader extends BaseValueReader {
    private final Calendar calendar;

    CalendarDateValueReader(ResultSet resultSet, int columnIndex, Calendar jdbcCalendar) {
      super(resultSet, columnIndex);
      this.calendar = jdbcCalendar;
    }

    @Override
    public Object readValue() throws SQLException {
      Date sqlDate = resultSet.getDate(columnIndex, calendar);
      return resultSet.wasNull() ? null : new Timestamp(sqlDate.getTime());
    }
  }

  static class ObjectValueReader extends BaseValueReader {
    ObjectValueReader(ResultSet resultSet, int columnIndex) {
      super(resultSet, columnIndex);
    }

    @Override
    public Object readValue() throws SQLException {
      Object value = resultSet.getObject(columnIndex);
      return resultSet.wasNull() ? null : normalizeNumber(value);
    }

    @Override
    public Object convertValue(Object value) {
      return normalizeNumber(value);
    }
  }

  /**
   * Normalize numbers. In particular, return {@link BigInteger}s that fit in a
   * {@link Long} as {@link Long}s and {@link BigDecimal}s that are exactly representable as a
   * {@link Double} as {@link Double}s.
   */
  static Object normalizeNumber(Object value) {
    // A BigDecimal goes straight to double, so 42.0 becomes the double 42.0 rather than a long;
    // convertNumber below tries long first.
    if (value instanceof BigDecimal) {
      return bigDecimalToNumber((BigDecimal) value);
    }
    if (value instanceof BigInteger) {
      return bigIntegerToNumber((BigInteger) value);
    }
    return value;
  }

  /**
   * Returns a long when the value fits; otherwise 2^64 (18446744073709551616) goes down the
   * BigDecimal path, fails the 16-digit check and comes back as its plain string.
   */
  static Object bigIntegerToNumber(BigInteger value) {
    try {
      return value.longValueExact();
    } catch (ArithmeticException e) {
      // Too big for long? Convert to another type.
      return bigDecimalToNumber(new BigDecimal(value));
    }
  }

  static Object bigDecimalToNumber(BigDecimal value) {
    double doubleValue = value.doubleValue();
    // Values outside the double range, such as 1E400, turn into infinity and are rejected with an
    // exception.
    if (doubleValue == Double.POSITIVE_INFINITY || doubleValue == Double.NEGATIVE_INFINITY) {
      throw new ElasticsearchException("Could not convert {} to a double value.", value.toPlainString());
    }
    // The double is turned back into a BigDecimal rounded to 16 significant digits and compared by
    // value, ignoring scale: 0.1 rounds back to 0.1000000000000000 and is returned as the double
    // 0.1, while 12345678901234567.5 becomes 12345678901234568, rounds to 12345678901234570 and is
    // returned as the string "12345678901234567.5".
    BigDecimal doubleValueAsBigDecimal = new BigDecimal(doubleValue, MathContext.DECIMAL64);
    if (doubleValueAsBigDecimal.compareTo(value) != 0) {
      // Not exactly representable as a double? Keep the original string.
      return value.toPlainString();
    }
    return doubleValue;
  }

  static class LongOrObjectValueReader extends BaseValueReader {
    LongOrObjectValueReader(ResultSet resultSet, int columnIndex) {
      super(resultSet, columnIndex);
    }

    @Override
    public Object readValue() throws SQLException {
      Object value = resultSet.getObject(columnIndex);
      if (resultSet.wasNull()) {
        return null;
      }
      // BigInteger and BigDecimal are handled by convertNumber; any other non-null value is read
      // again with getLong, and if the driver cannot give a long, the original object is kept.
      return convertNumber(value, () -> {
        try {
          return resultSet.getLong(columnIndex);
        } catch (Exception e) {
          return value;
        }
      });
    }

    @Override
    public Object convertValue(Object value) {
      return numberOrSelf(value);
    }
  }

  /**
   * Prefers exact longs: BigDecimal 42.0 yields 42L, while 42.5 fails longValueExact and becomes
   * the double 42.5. Values of other types are left to the supplier, so the row reader can ask the
   * driver again while nested conversions return the value itself.
   */
  static Object convertNumber(Object value, Supplier<Object> defaultSupplier) {
    if (value instanceof BigInteger) {
      return bigIntegerToNumber((BigInteger) value);
    }
    if (value instanceof BigDecimal) {
      try {
        return ((BigDecimal) value).longValueExact();
      } catch (ArithmeticException e) {
        // Too big for long? Convert to another type.
        return bigDecimalToNumber((BigDecimal) value);
      }
    }
    return defaultSupplier.get();
  }

  /**
   * For nested values there is no column to read again, so values that are not BigInteger or
   * BigDecimal come back unchanged.
   */
  static Object numberOrSelf(Object value) {
    return convertNumber(value, () -> value);
  }

  static class ArrayValueReader extends BaseValueReader {
    private final ResultSetProcessor processor;

    ArrayValueReader(ResultSetProcessor resultSetProcessor, int columnIndex) {
      super(resultSetProcessor.resultSet(), columnIndex);
      this.processor = resultSetProcessor;
    }

    @Override
    public Object readValue() throws SQLException {
      Array sqlArray = resultSet.getArray(columnIndex);
      return resultSet.wasNull() ? null : convertArray(processor, sqlArray);
    }

    @Override
    public Object convertValue(Object value) throws SQLException {
      return convertArray(processor, value);
    }
  }

  /**
   * Converts a JDBC Array element by element according to its base type, recursing through this
   * processor for nested arrays and structs; a value that is not an Array is rejected.
   */
  static Object convertArray(ResultSetProcessor resultSetProcessor, Object value) throws SQLException {
    if (false == value instanceof Array) {
      throw new ElasticsearchException("Type not supported as an array {}.", value.getClass().getName());
    }
    Array sqlArray = (Array) value;
    int baseType = sqlArray.getBaseType();

    JdbcTypeFamily jdbcTypeFamily = JdbcTypeFamily.fromJdbcType(baseType);
    if (jdbcTypeFamily == null) {
      throw new ElasticsearchException("Unsupported JDBC type {} on array {}.", baseType, sqlArray.getClass().getName());
    }

    ValueConverter converter = null;
    // TIME, BOOLEAN and CHARACTER leave converter null, so the driver's array is returned as is;
    // families without a case, such as DATE and TIMESTAMP, reach the default and throw.
    switch (jdbcTypeFamily) {
      case TIME: {
        break;
      }
      case BOOLEAN: {
        break;
      }
      case NUMERIC: {
        // Floating and decimal base types go through normalizeNumber and other numeric types
        // through numberOrSelf, so an element BigDecimal 3.0 stays the double 3.0 in a DECIMAL
        // array but becomes 3L in an array of another numeric type.
        switch (baseType) {
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.DECIMAL:
          converter = JdbcValues::normalizeNumber;
          break;
        default:
          converter = JdbcValues::numberOrSelf;
        }
        break;
      }
      case CHARACTER: {
        break;
      }
      case ARRAY: {
        // Null inner arrays are kept as null instead of being converted.
        converter = item -> item == null ? null : convertArray(resultSetProcessor, item);
        break;
      }
      case STRUCT: {
        converter = item -> convertStructValue(resultSetProcessor, item);
        break;
      }
      case JAVA_OBJECT: {
        converter = item -> toJavaObject(item);
        break;
      }
      default:
        throw new ElasticsearchException("Unsupported JDBC type {} on array {}", baseType, sqlArray);
    }

    // The driver's array must come back as an Object[]; a new array of the same length receives
    // the converted elements in order, leaving the driver's array untouched.
    Object[] nativeArray = (Object[]) sqlArray.getArray();
    if (converter == null) {
      return nativeArray;
    }
    Object[] convertedArray = new Object[nativeArray.length];
    int pos = 0;
    for (Object element : nativeArray) {
      convertedArray[pos++] = converter.convert(element);
    }
    return convertedArray;
  }

  static class StructValueReader extends BaseValueReader {
    private ResultSetProcessor processor;

    StructValueReader(ResultSetProcessor resultSetProcessor, int columnIndex) {
      super(resultSetProcessor.resultSet(), columnIndex);
      this.processor = resultSetProcessor;
    }

    @Override
    public Object readValue() throws SQLException {
      Object value = resultSet.getObject(columnIndex);
      if (resultSet.wasNull()) {
        return null;
      }
      if (value instanceof StructValueReader) {
        return convertStruct(processor, (Struct) value);
      }
      return convertStructValue(processor, value);
    }

    @Override
    public Object convertValue(Object value) throws SQLException {
      return convertStructValue(processor, value);
    }
  }

  static Object convertStructValue(ResultSetProcessor resultSetProcessor, Object value) throws SQLException {
    if (value instanceof Struct) {
      return convertStruct(resultSetProcessor, (Struct) value);
    }
    throw new ElasticsearchException("Non standard JDBC struct value: {}.", value);
  }

  static Object convertStruct(ResultSetProcessor resultSetProcessor, Struct struct) throws SQLException {
    // Attribute names and conversions come from the processor for the struct's SQL type name,
    // looked up by each attribute's position in getAttributes.
    ResultSetProcessor typeResultSetProcessor = resultSetProcessor.forSqlType(struct.getSQLTypeName());
    Object[] attributes = struct.getAttributes();
    // LinkedHashMap keeps the attributes in declaration order in the resulting document; a
    // repeated name would overwrite the earlier value at its first position.
    Map<String, Object> result = new LinkedHashMap<>();
    int pos = 0;
    for (Object attribute: attributes) {
      result.put(typeResultSetProcessor.attributeName(pos), typeResultSetProcessor.convertAttribute(pos, attribute));
      pos++;
    }
    return result;
  }

  static class JavaObjectValueReaderWithProcessor extends BaseValueReader {
    JavaObjectValueReaderWithProcessor(ResultSetProcessor resultSetProcessor, int columnIndex) {
      super(resultSetProcessor.resultSet(), columnIndex);
    }

    @Override
    public Object readValue() throws SQLException {
      Object value = resultSet.getObject(columnIndex);
      if (resultSet.wasNull()) {
        return null;
      }
      return toJavaObject(value);
    }

    @Override
    public Object convertValue(Object value) throws SQLException {
      return toJavaObject(value);
    }
  }

  /**
   * Only Map values count as object values and are returned as they are; anything else raises an
   * exception.
   */
  static Object toJavaObject(Object value) throws SQLException {
    if (value instanceof Map) {
      return value;
    }
    throw new ElasticsearchException("Non standard JDBC object value: {}.", value);
  }

  /**
   * Convert JDBC values into JSON-compatible values.
   */
  @FunctionalInterface
  static interface ValueConverter {
    Object convert(Object v) throws SQLException;
  }
}
