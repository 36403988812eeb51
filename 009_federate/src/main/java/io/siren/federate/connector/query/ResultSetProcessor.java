/*
 * Converts JDBC column values into plain Java values for the connector's results. readValue picks
 * a branch from the column's SQL type family: DATE and TIMESTAMP both come back as Timestamp, read
 * through a calendar in the configured zone when one is given; numeric values become Long when
 * they are whole and fit, Double when a double holds them exactly, and their plain string
 * otherwise; character, time and boolean values pass through. readInstant and the name-based
 * helpers build on these same rules.
 */
package io.siren.federate.connector.query;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.Nullable;

public class ResultSetProcessor {
    protected final SqlDialect dialect;
    protected final ZoneId zoneId;
    /**
     * Null when no zone is given, in which case the calendar-free JDBC getters are used.
     */
    private final Calendar calendar;

    public ResultSetProcessor(SqlDialect dialect, @Nullable ZoneId timezone) {
        this.dialect = dialect;
        this.zoneId = timezone;
        if (timezone == null) {
            this.calendar = null;
        } else {
            this.calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        }
    }

    public long toEpochMillis(Timestamp timestamp) {
        return timestamp.toInstant().toEpochMilli();
    }

    public Object readValue(ResultSet resultSet, Integer jdbcType, Integer index) throws SQLException {
        String columnName = resultSet.getMetaData().getColumnName(index);
        // The family is resolved before the value is read, so an unmapped type fails with the
        // column name even when the row holds NULL.
        SqlTypeFamily family = SqlTypeFamily.getFamilyForJdbcType(jdbcType);
        if (family == null) {
            throw new ElasticsearchException(String.format("Unsupported JDBC type %d for column %s", jdbcType, columnName));
        }

        Object value = resultSet.getObject(index);
        // wasNull is checked right after getObject, so every branch below works on a non-null
        // value.
        if (resultSet.wasNull()) {
            return null;
        }

        switch (family) {
            case TIMESTAMP:
                if (this.calendar == null) {
                    return resultSet.getTimestamp(index);
                } else {
                    return resultSet.getTimestamp(index, this.calendar);
                }
            case DATE:
                Date date;
                if (this.calendar == null) {
                    date = resultSet.getDate(index);
                } else {
                    date = resultSet.getDate(index, this.calendar);
                }
                // Converting DATE to Timestamp gives both temporal families one Java type, which
                // readInstant relies on when it casts either to Timestamp.
                return new Timestamp(date.getTime());
            case NUMERIC:
                // Numeric types other than DOUBLE, FLOAT and DECIMAL are read as integers when they have no scale.
                if (jdbcType != Types.DOUBLE && jdbcType != Types.FLOAT && jdbcType != Types.DECIMAL) {
                    // Scale 0 takes the whole-number path: a BigDecimal 42 gives 42L, while a
                    // BigDecimal 1E+20 overflows longValueExact and toNumber returns the Double
                    // 1.0E20, which is exact.
                    int scale = resultSet.getMetaData().getScale(index);
                    if (scale == 0) {
                        // Integer values cases
                        if (value instanceof BigInteger b) {
                            return toNumber(b);
                        } else if (value instanceof BigDecimal bd) {
                            try {
                                return bd.longValueExact();
                            } catch (ArithmeticException e) {
                                return toNumber(bd);
                            }
                        } else {
                            try {
                                // If the driver cannot read the value as a long, the raw object is
                                // returned unchanged.
                                return resultSet.getLong(index);
                            } catch (Exception e) {
                                return value;
                            }
                        }
                    } else {
                        // Scaled values cases
                        if (value instanceof BigDecimal b) {
                            // With a non-zero scale, a BigDecimal 0.5 becomes the Double 0.5,
                            // while 0.1 has no exact double and comes back as the string 0.1.
                            return toNumber(b);
                        } else if (value instanceof BigInteger b2) {
                            return toNumber(b2);
                        }
                        return value;
                    }
                } else {
                    // For DOUBLE, FLOAT and DECIMAL only BigDecimal values are converted; a driver
                    // that returns a Double gets it back as is.
                    if (value instanceof BigDecimal) {
                        return toNumber((BigDecimal) value);
                    } else {
                        return value;
                    }
                }
            case CHARACTER:
            case TIME:
            case BOOLEAN:
                return value;
            // Families such as BINARY reach here and are rejected.
            default:
                throw new ElasticsearchException(String.format("Unsupported JDBC type %s for column %s", SqlTypeName.getNameForJdbcType(jdbcType), columnName));
        }
    }

    public Object readValue(ResultSet resultSet, Integer index) throws SQLException {
        return readValue(resultSet, resultSet.getMetaData().getColumnType(index), index);
    }

    public Object readValue(ResultSet resultSet, String name) throws SQLException {
        ResultSetMetaData metadata = resultSet.getMetaData();
        // JDBC column indexes start at 1
        for (int i = 1; i <= metadata.getColumnCount(); i++) {
            // Matches the column label, so aliases are found; the first match wins, and an unknown
            // name returns null just as a SQL NULL does.
            if (metadata.getColumnLabel(i).equals(name)) {
                return readValue(resultSet, metadata.getColumnType(i), i);
            }
        }
        return null;
    }

    /**
     * TIME is not counted as temporal; only the DATE and TIMESTAMP families are.
     */
    public boolean isTemporal(Integer jdbcType) throws SQLException {
        SqlTypeFamily family = SqlTypeFamily.getFamilyForJdbcType(jdbcType);
        return family != null && (family == SqlTypeFamily.DATE || family == SqlTypeFamily.TIMESTAMP);
    }

    public Instant readInstant(ResultSet resultSet, Integer jdbcType, Integer index) throws SQLException {
        String columnName = resultSet.getMetaData().getColumnName(index);
        Object value = readValue(resultSet, jdbcType, index);
        SqlTypeFamily family = SqlTypeFamily.getFamilyForJdbcType(jdbcType);
        if (family == null) {
            throw new ElasticsearchException(String.format("Unsupported JDBC type %d for column %s", jdbcType, columnName));
        }

        if (value == null) {
            return null;
        }

        switch (family) {
            case TIMESTAMP:
            case DATE:
                Timestamp ts = (Timestamp) value;
                return ts.toInstant();
            // Whole numbers are taken as epoch milliseconds, so 1000 becomes one second after the
            // epoch; non-integral values that readValue turned into a Double or String fall to the
            // throw below.
            case NUMERIC:
                Long timestamp = null;
                if (value instanceof Long) {
                    timestamp = (Long) value;
                } else if (value instanceof BigDecimal) {
                    timestamp = ((BigDecimal) value).longValueExact();
                } else if (value instanceof BigInteger) {
                    timestamp = ((BigInteger) value).longValueExact();
                } else {
                    throw new ElasticsearchException("Could not convert column {} to a timestamp", columnName);
                }
                return Instant.ofEpochMilli(timestamp);
            default:
                throw new ElasticsearchException("Could not convert column {} to a timestamp", columnName);
        }
    }

    /**
     * getDouble returns 0 for SQL NULL, so wasNull separates a real zero from a missing value; if
     * the driver cannot read a double, the raw object is accepted only as a BigDecimal or Long.
     */
    public static Double readDouble(ResultSet resultSet, String columnName) throws SQLException {
        try {
            double result = resultSet.getDouble(columnName);
            if (resultSet.wasNull()) {
                return null;
            }
            return result;
        } catch (Exception ex) {
            Object value = resultSet.getObject(columnName);
            if (resultSet.wasNull()) {
                return null;
            }
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).doubleValue();
            } else if (value instanceof Long) {
                return ((Long) value).doubleValue();
            } else {
                throw new ElasticsearchException("Could not parse {} as a double", columnName);
            }
        }
    }

    /**
     * BigInteger is checked first; other values go through getBigDecimal, so 7.0 gives 7L and 2.5
     * gives the Double 2.5 through toNumber.
     */
    public Object readNumber(ResultSet resultSet, String columnName) throws SQLException {
        Object value = resultSet.getObject(columnName);
        if (value instanceof BigInteger) {
            return toNumber((BigInteger) value);
        }
        BigDecimal bigDecimal = resultSet.getBigDecimal(columnName);
        if (bigDecimal == null) {
            return null;
        }
        try {
            return bigDecimal.longValueExact();
        } catch (ArithmeticException e) {
            return toNumber(bigDecimal);
        }
    }

    /**
     * Values beyond the long range take the BigDecimal path: 2^64 is exactly a double and returns
     * as a Double, while 2^64 + 1 is not and returns as its decimal string.
     */
    private Object toNumber(BigInteger value) {
        try {
            return value.longValueExact();
        } catch (ArithmeticException e) {
            return toNumber(new BigDecimal(value));
        }
    }

    private Object toNumber(BigDecimal value) {
        double doubleValue = value.doubleValue();
        // Infinity appears only when the magnitude exceeds Double.MAX_VALUE, and that case throws
        // instead of falling back to a string.
        if (doubleValue == Double.POSITIVE_INFINITY || doubleValue == Double.NEGATIVE_INFINITY) {
            throw new ElasticsearchException("Could not convert {} to a double value.", value.toPlainString());
        }

        // Check that the conversion makes sense.
        BigDecimal another = new BigDecimal(doubleValue);
        // new BigDecimal(double) keeps the exact binary value and compareTo ignores scale, so 2.50
        // matches 2.5 and stays a Double, while 0.1 does not match and becomes a string.
        if (another.compareTo(value) != 0) {
            // rounding error, return as string.
            return value.toPlainString();
        }
        return doubleValue;
    }
}
