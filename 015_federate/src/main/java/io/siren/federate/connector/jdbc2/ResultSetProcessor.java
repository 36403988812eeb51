/*
 * Builds per-column metadata and a ColumnReader for every column of a JDBC ResultSet once, then
 * turns rows into maps keyed by column label for Elasticsearch. The constructor reads the
 * result-set metadata, records each column's label, JDBC type, Elasticsearch field type and type
 * family, and picks a reader; getValue, fillRow and readRows then call those readers on the row
 * the cursor is on, and readRows also advances the cursor. A processor built with a null result
 * set has no columns and can serve as a template for forResultSet, which keeps the dialect and
 * time zone. Numeric and time helpers such as getNumber and getDouble read by label straight from
 * the result set instead.
 */
package io.siren.federate.connector.jdbc2;

import io.siren.federate.connector.jdbc.JdbcTypeFamily;
import io.siren.federate.connector.jdbc.JdbcTypeMapper;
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

import io.siren.federate.connector.ingestion.transform.TransformConfiguration;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.Nullable;

/**
 * The processor shares one ResultSet cursor and one Calendar with its readers, so each instance
 * must be used by one thread at a time.
 */
@NotThreadSafe
public class ResultSetProcessor
{

    /**
     * Column labels in JDBC order; position 0 is JDBC column 1, and labels may repeat.
     */
    private final String[] columnNames;
    /**
     * Label to 1-based JDBC index; with repeated labels the last column wins.
     */
    private final Map<String, Integer> columnIndexes;
    private final int[] columnTypes;
    private final String[] columnEsTypes;
    /**
     * Indexed like columnNames, by JDBC index minus one; getValue and normalizeValue do that
     * subtraction.
     */
    private final ColumnReader[] columnConverters;
    private final JdbcTypeFamily[] columnFamilies;
    private final Map<String, ResultSetProcessor> udtProcessors;
    protected final SqlDialect dialect;
    protected final ZoneId timezone;
    /**
     * Null when no time zone is set, which makes the date and timestamp readers use the
     * calendar-free getters.
     */
    private final Calendar jdbcCalendar;
    private final ResultSet resultSet;

    private ResultSetProcessor( @Nullable ResultSet resultSet, SqlDialect dialect, ZoneId timezone, Calendar jdbcCalendar ) throws SQLException
    {
        this.resultSet = resultSet;
        this.dialect = dialect;
        this.timezone = timezone;
        udtProcessors = new HashMap<>();

        if ( timezone == null )
        {
            this.jdbcCalendar = null;
        }
        else
        {
            this.jdbcCalendar = Calendar.getInstance( TimeZone.getTimeZone( timezone ) );
        }

        Map<String, Integer> tempColumnIndexes = null;
        ResultSetMetaData metadata = null;
        int columnCount = 0;
        // A null result set leaves columnCount at 0, so the loop is skipped and the index map ends
        // empty.
        if ( resultSet != null )
        {
            tempColumnIndexes = new HashMap<>();
            metadata = resultSet.getMetaData();
            columnCount = metadata.getColumnCount();
        }

        columnConverters = new ColumnReader[columnCount];
        columnFamilies = new JdbcTypeFamily[columnCount];
        columnNames = new String[columnCount];
        columnTypes = new int[columnCount];
        columnEsTypes = new String[columnCount];

        for ( int pos = 0; pos < columnCount; pos++ )
        {
            // Metadata calls and getters are 1-based while the arrays are 0-based.
            final int jdbcIndex = pos + 1; 

            final String colLabel = metadata.getColumnLabel( jdbcIndex );
            final Integer jdbcType = metadata.getColumnType( jdbcIndex );

            // A repeated label overwrites the earlier entry, so lookups by name reach the last
            // column with that label.
            tempColumnIndexes.put( colLabel, jdbcIndex );
            columnNames[pos] = colLabel;
            columnTypes[pos] = jdbcType;
            columnEsTypes[pos] = JdbcTypeMapper.toEsFieldType( jdbcType, metadata.getPrecision( jdbcIndex ) );
            final JdbcTypeFamily family = JdbcTypeFamily.fromJdbcType( jdbcType );

            columnFamilies[pos] = family;

            final ColumnReader columnConverter;

            // Types with no family get an ErrorColumnReader instead of failing here, so the result
            // set can still be processed and only reading that column throws.
            if ( family == null )
            {
                final String errorMessage = String.format(
                                                "Unsupported JDBC type %s for column %s",
                                                SqlTypeName.getNameForJdbcType( jdbcType ), colLabel
                );

                columnConverter = new ColumnReader.ErrorColumnReader( errorMessage, resultSet, jdbcIndex );
            }
            else
            {
                switch ( family )
                {
                    case TIMESTAMP:
                        columnConverter = jdbcCalendar == null ? new ColumnReader.TimestampColumnReader( resultSet, jdbcIndex ) :
                                        new ColumnReader.TimestampCalendarColumnReader( resultSet, jdbcIndex, jdbcCalendar );
                        break;
                    case DATE:
                        columnConverter = jdbcCalendar == null ? new ColumnReader.DateColumnReader( resultSet, jdbcIndex ) :
                                        new ColumnReader.DateCalendarColumnReader( resultSet, jdbcIndex, jdbcCalendar );
                        break;
                    case NUMERIC:
                        // DOUBLE, FLOAT and DECIMAL always get DecimalColumnReader; for any other
                        // type in the numeric family the scale decides, a scale of 0 picking
                        // LongColumnReader and a scale of 2 or any other nonzero scale picking
                        // DecimalColumnReader.
                        if (jdbcType == Types.DOUBLE || jdbcType == Types.FLOAT || jdbcType == Types.DECIMAL)
                            columnConverter = new ColumnReader.DecimalColumnReader( resultSet, jdbcIndex );
                        else
                        {
                            final int scale = metadata.getScale( jdbcIndex );

                            if ( scale == 0 )
                            {
                                // integral column: read it as a long where possible
                                columnConverter = new ColumnReader.LongColumnReader( resultSet, jdbcIndex );
                            }
                            else
                                columnConverter = new ColumnReader.DecimalColumnReader( resultSet, jdbcIndex );
                            }
                        break;
                    case CHARACTER:
                    case BOOLEAN:
                    case TIME: 
                        columnConverter = new ColumnReader.BaseColumnReader( resultSet, jdbcIndex );
                        break;
                    case STRUCT: 
                        // Struct, array and object readers take the processor itself, so they can
                        // reach its result set and, for structs, its type processors.
                        columnConverter = new ColumnReader.StructColumnReader( this, jdbcIndex );
                        break;
                    case ARRAY: 
                        columnConverter = new ColumnReader.ArrayColumnReader( this, jdbcIndex );
                        break;
                    case JAVA_OBJECT: 
                        columnConverter = new ColumnReader.ObjectColumnReader( this, jdbcIndex );
                        break;
                    default:
                        final String errorMessage = String.format(
                                                        "Unsupported JDBC type %s for column %s",
                                                        SqlTypeName.getNameForJdbcType( jdbcType ), colLabel
                        );

                        columnConverter = new ColumnReader.ErrorColumnReader( errorMessage, resultSet, jdbcIndex );
                }
            }
            columnConverters[pos] = columnConverter;
        }

        // Read-only view, so callers of getColumnIndexMap cannot change name lookups.
        this.columnIndexes = tempColumnIndexes == null ? Collections.emptyMap() : Collections.unmodifiableMap( tempColumnIndexes );
    }


    /**
     * The time zone may be null, in which case dates and timestamps are read without a calendar.
     */
    public ResultSetProcessor( @Nullable ResultSet resultSet, SqlDialect dialect, @Nullable ZoneId timezone ) throws SQLException
    {
        this( resultSet, dialect, timezone,
              timezone == null ? null : Calendar.getInstance( TimeZone.getTimeZone( timezone ) )
        );
    }

    /**
     * Builds a new processor for another result set with this one's dialect and time zone; column
     * metadata and readers come from the new result set.
     */
    public ResultSetProcessor forResultSet( ResultSet resultSet ) throws SQLException
    {
        return new ResultSetProcessor( resultSet, this.dialect, this.timezone, this.jdbcCalendar );
    }

    public ResultSetProcessor getUdtProcessor( String typeName )
    {
        ResultSetProcessor resultSetProcessor = udtProcessors.get( typeName );
        if ( resultSetProcessor != null )
            return resultSetProcessor;

        throw new ElasticsearchException( "User defined type (UDT) is not yet supported." );
    }

    public static long toEpochMillis( Timestamp timestamp )
    {
        return timestamp.toInstant().toEpochMilli();
    }

    /**
     * Reads the 1-based column of the current row through its reader; an ElasticsearchException
     * from conversion is rewrapped with the column index, while an SQLException, including one
     * from an ErrorColumnReader, passes through unchanged.
     */
    public Object getValue( int jdbcColumnIndex ) throws SQLException
    {
        try
        {
            return columnConverters[jdbcColumnIndex - 1].read();
        }
        catch ( ElasticsearchException exception )
        {
            throw new ElasticsearchException(
                                    "Error on JDBC column {}", exception,
                                    jdbcColumnIndex
            );
        }
    }

    /**
     * Same lookup and error wrapping as getValue, but converts a value the caller supplies instead
     * of reading the cursor.
     */
    Object normalizeValue( int jdbcColumnIndex, Object rawValue ) throws SQLException
    {
        try
        {
            return columnConverters[jdbcColumnIndex - 1].normalize( rawValue );
        }
        catch ( ElasticsearchException exception )
        {
            throw new ElasticsearchException(
                                    "Error on JDBC column {}", exception,
                                    jdbcColumnIndex
            );
        }
    }

    public Object getValueByName( String name ) throws SQLException
    {
        final Integer jdbcIndex = columnIndexes.get( name );
        // An unknown name gives null, just like an SQL NULL value, so callers that must tell the
        // two apart check containsField first.
        return jdbcIndex == null ? null : getValue( jdbcIndex );
    }

    /**
     * Timestamps, which date columns also produce, become epoch milliseconds; every other value is
     * returned unchanged.
     */
    public static Object normalizeJdbcValue( Object value )
    {

        if ( value instanceof Timestamp )
        {
            return ( (Timestamp) value ).getTime();
        }

        return value;
    }

    /**
     * Visits every column in JDBC order, counting the index from 1, and puts each mapped value
     * under its label; with repeated labels the later value replaces the earlier one. The caller
     * owns rowMap, and its map type decides the key order.
     */
    public Map<String, Object> fillRow( Function<Object, Object> valueMapper, Map<String, Object> rowMap ) throws SQLException
    {
        int jdbcIndex = 0;
        for ( String name : columnNames )
        {
            jdbcIndex++;
            rowMap.put( name, valueMapper.apply( getValue( jdbcIndex ) ) );
        }
        return rowMap;
    }

    /**
     * A type with no family gives false rather than an error.
     */
    public static boolean isDateOrTimestamp( final Integer jdbcType )
    {
        final JdbcTypeFamily family = JdbcTypeFamily.fromJdbcType( jdbcType );
        return family != null && ( family == JdbcTypeFamily.DATE || family == JdbcTypeFamily.TIMESTAMP );
    }

    /**
     * Date and timestamp readers return only Timestamps, so the cast holds; numeric columns are
     * taken as epoch milliseconds, so a Long 1500 gives an Instant 1.5 seconds after the epoch. A
     * BigDecimal with a fraction or out of long range makes longValueExact throw
     * ArithmeticException, and a Double or String from the decimal rules reaches the error branch.
     */
    public Instant getInstant( int jdbcIndex ) throws SQLException
    {
        final Object value = getValue( jdbcIndex );

        if ( value == null )
        {
            return null;
        }

        final int index = jdbcIndex - 1;

        switch ( this.columnFamilies[index] )
        {
            case DATE:
            case TIMESTAMP:
                return ( (Timestamp) value ).toInstant();
            case NUMERIC:
                final Long millis;

                if ( value instanceof Long )
                {
                    millis = (Long) value;
                }
                else if ( value instanceof BigDecimal )
                {
                    millis = ( (BigDecimal) value ).longValueExact();
                }
                else if ( value instanceof BigInteger )
                {
                    millis = ( (BigInteger) value ).longValueExact();
                }
                else
                {
                    throw new ElasticsearchException(
                                            "Could not convert column {} to a timestamp",
                                            columnNames[index]
                    );
                }

                return Instant.ofEpochMilli( millis );
            default:
                throw new ElasticsearchException(
                                        "Could not convert column {} to a timestamp",
                                        columnNames[index]
                );
        }
    }

    /**
     * Reads by label straight from the result set, bypassing the column readers: a BigInteger is
     * narrowed as in ColumnReader, anything else is re-read as a BigDecimal (null for SQL NULL)
     * and returned as a long when exact, so 42.0 gives 42L, otherwise through normalizeBigDecimal,
     * so 0.25 gives the double 0.25.
     */
    public Object getNumber( String columnLabel ) throws SQLException
    {
        final Object obj = resultSet.getObject( columnLabel );

            
        if ( obj instanceof BigInteger )
        {
            return ColumnReader.normalizeBigInteger( (BigInteger) obj );
        }

        final BigDecimal bigDecimal = resultSet.getBigDecimal( columnLabel );
        if ( bigDecimal == null )
        {
            return null;
        }

        try
        {
            return bigDecimal.longValueExact();
        }
        catch ( ArithmeticException e1 )
        {
            return ColumnReader.normalizeBigDecimal( bigDecimal );
        }
    }
    
    
    public Double getDouble( final String columnLabel ) throws SQLException
    {
        try
        {
            final double result = resultSet.getDouble( columnLabel );
            // getDouble yields 0 for SQL NULL, so wasNull is what separates NULL from a real zero.
            return resultSet.wasNull() ? null : result;
        }
        catch ( Exception ex )
        {
            // Any failure of getDouble retries with getObject; only BigDecimal and Long values are
            // converted, and other types raise an ElasticsearchException.
            final Object value = resultSet.getObject( columnLabel );

            if ( resultSet.wasNull() )
            {
                return null;
            }

            if ( value instanceof BigDecimal )
            {
                return ( (BigDecimal) value ).doubleValue();
            }

            if ( value instanceof Long )
            {
                return ( (Long) value ).doubleValue();
            }

            throw new ElasticsearchException(
                                    "Could not parse {} as a double",
                                    columnLabel
            );
        }
    }

    boolean containsField(
            String keyFieldName
    )
    {
        return columnIndexes.containsKey( keyFieldName );
    }

    /**
     * Returns the 1-based index for a label, or 0 when the label is unknown; 0 is never a valid
     * JDBC column index, so callers check for it before calling getValue.
     */
    public int getColumnIndex(
            String fieldName
    )
    {
        return Optional.ofNullable( columnIndexes.get( fieldName ) ).orElse( 0 );
    }

    Map<String, Integer> getColumnIndexMap()
    {
        return columnIndexes;
    }

    int getColumnCount()
    {
        return columnNames.length;
    }

    /**
     * Takes a 0-based position, unlike getValue and getJdbcType, which take the 1-based JDBC
     * index.
     */
    String getEsType( int columnIndex )
    {
        return columnEsTypes[columnIndex];
    }

    public int getJdbcType( int jdbcColumnIndex )
    {
        return columnTypes[jdbcColumnIndex - 1];
    }

    /**
     * Also takes a 0-based position, so column 1 of the result set is getColumnName(0).
     */
    public String getColumnName(
            int columnIndex
    )
    {
        return columnNames[columnIndex];
    }

    public ResultSet getResultSet()
    {
        return resultSet;
    }

    /**
     * One default transform for every column, in column order.
     */
    public List<TransformConfiguration> getTransforms()
    {
        final List<TransformConfiguration> transforms = new ArrayList<>();
        for ( final String columnName : columnNames )
        {
            transforms.add( TransformConfiguration.forColumn( columnName ) );
        }

        return transforms;
    }

    /**
     * Columns whose JDBC type maps to no Elasticsearch field type are left out, so the map can
     * hold fewer entries than there are columns; an entry already under the same label is
     * overwritten.
     */
    public Map<String, String> fillEsTypes( Map<String, String> typeMap )
    {
        Objects.requireNonNull( typeMap, "The typesMap map is null" );

        int pos = 0;
        for ( String name : columnNames )
        {
            final String type = columnEsTypes[pos++];
            if ( type != null )
            {
                typeMap.put( name, type );
            }
        }
        return typeMap;
    }
    
    /**
     * Advances the cursor and appends up to maxRows rows, each a LinkedHashMap in column order.
     * The count is checked before next(), so a maxRows of 0 or less reads nothing and leaves the
     * cursor where it was; with maxRows 2 and five rows left, two are read and the cursor stays on
     * the second.
     */
    public List<Map<String, Object>> readRows(final int maxRows, final int maxStringSize, final ArrayList<Map<String,Object>> rowList ) throws SQLException
    {
        Objects.requireNonNull( rowList, "The results list is null" );

        int rowCount = maxRows;

        while ( rowCount-- > 0 && resultSet.next() )
        {
            final Map<String, Object> rowMap = this.fillRow(
                value -> {
                    if ( ! ( value instanceof String ) ) 
                    {
                        // Non-strings go through normalizeJdbcValue, so dates and timestamps are
                        // stored as epoch milliseconds.
                        return normalizeJdbcValue( value );
                    }
    
                    final String str = (String) value;
                    // With maxStringSize 3, "abcdef" becomes "abc"; strings at or under the limit
                    // are kept whole.
                    if (str.length() > maxStringSize)
                    {
                        return str.substring( 0, maxStringSize );
                    }
                    return str;
            }, new LinkedHashMap<String, Object>());
                
            rowList.add( rowMap );
        }
        return rowList;
    }

}
