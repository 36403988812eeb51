/*
 * Turns one JDBC column of the current result-set row into a value for Elasticsearch documents.
 * ResultSetProcessor builds one ColumnReader per column: read() pulls the column from the shared
 * ResultSet cursor and maps SQL NULL to null, while normalize() converts a value fetched
 * elsewhere, as array elements are. BigInteger values, and BigDecimal values in integral columns,
 * become a long when they fit exactly; other big decimals become a double when the double keeps
 * the value, else their plain decimal string. Dates become Timestamps, arrays are converted
 * element by element by their base type, and JAVA_OBJECT values must already be Maps.
 */
package io.siren.federate.connector.jdbc2;

import io.siren.federate.connector.jdbc.JdbcTypeFamily;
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

public interface ColumnReader
{

    /**
     * Reads this reader's column from the row the cursor is on, so the caller must have positioned
     * the ResultSet with next() first.
     */
    Object read() throws SQLException;
    
    /**
     * Applies this column's conversion to a value already fetched, such as an array element,
     * without touching the cursor; readers that don't override it return the value unchanged.
     */
    Object normalize( Object raw ) throws SQLException ;
    
    /**
     * Pass-through reader used for character, boolean and time columns, and the base that holds
     * the cursor and index for all other readers.
     */
    static class BaseColumnReader
            implements
            ColumnReader
    {
        protected final ResultSet resultSet;
        /**
         * 1-based JDBC column index, as the ResultSet getters expect.
         */
        protected final int columnIndex;

        BaseColumnReader(
                ResultSet resultSet,
                int jdbcIndex
        )
        {
            this.resultSet = resultSet;
            this.columnIndex = jdbcIndex;
        }

        @Override
        public Object read() throws SQLException
        {
            final Object obj = resultSet.getObject( columnIndex );
            // wasNull() reports on the last getter call, so it must come right after getObject;
            // this maps SQL NULL to null whatever the getter returned.
            return resultSet.wasNull() ? null : obj;
        }

        @Override
        public Object normalize(Object raw) throws SQLException
        {
            return raw;
        }
    }

    /**
     * Stands in for a column whose JDBC type has no reader, so building the processor succeeds and
     * the error only surfaces when the column is read; normalize() is inherited and passes values
     * through.
     */
    static class ErrorColumnReader
            extends BaseColumnReader
            
    {
        private final String errorMessage;

        ErrorColumnReader(
                String errorMessage,
                ResultSet resultSet,
                int jdbcIndex
        )
        {
            super( resultSet, jdbcIndex );
            this.errorMessage = errorMessage;
        }

        @Override
        public Object read() throws SQLException
        {
            // An SQLException is not an ElasticsearchException, so getValue lets it through
            // without adding the column index.
            throw new SQLException( errorMessage );
        }
    }

    /**
     * Used when no time zone is configured, so getTimestamp builds the value in the JVM default
     * zone.
     */
    static class TimestampColumnReader
            extends BaseColumnReader
            
    {

        TimestampColumnReader(
                ResultSet resultSet,
                int jdbcIndex
        )
        {
            super( resultSet, jdbcIndex );
        }

        @Override
        public Object read() throws SQLException
        {
            final Timestamp timestamp = resultSet.getTimestamp( columnIndex );
            return resultSet.wasNull() ? null : timestamp;
        }
    }

    static class TimestampCalendarColumnReader
            extends BaseColumnReader
            
    {
        private final Calendar jdbcCalendar;

        TimestampCalendarColumnReader(
                ResultSet resultSet,
                int jdbcIndex,
                Calendar jdbcCalendar
        )
        {
            super( resultSet, jdbcIndex );
            this.jdbcCalendar = jdbcCalendar;
        }

        @Override
        public Object read() throws SQLException
        {
            // The calendar's zone is what the driver uses to build the Timestamp when the stored
            // value carries no zone of its own.
            final Timestamp timestamp = resultSet.getTimestamp( columnIndex, jdbcCalendar );
            return resultSet.wasNull() ? null : timestamp;
        }
    }

    static class DateColumnReader
            extends BaseColumnReader
            
    {

        DateColumnReader(
                ResultSet resultSet,
                int jdbcIndex
        )
        {
            super( resultSet, jdbcIndex );
        }

        @Override
        public Object read() throws SQLException
        {
            final Date sqlDate = resultSet.getDate( columnIndex );

            if ( resultSet.wasNull() )
            {
                return null;
            }

            // Wraps the same epoch millis in a Timestamp so date columns yield the same type as
            // timestamp columns; ResultSetProcessor.getInstant casts to Timestamp and
            // normalizeJdbcValue turns Timestamps into millis, and both rely on this.
            return new Timestamp( sqlDate.getTime() );
        }
    }

    static class DateCalendarColumnReader
            extends BaseColumnReader
            
    {
        private final Calendar jdbcCalendar;

        DateCalendarColumnReader(
                ResultSet resultSet,
                int jdbcIndex,
                Calendar jdbcCalendar
        )
        {
            super( resultSet, jdbcIndex );
            this.jdbcCalendar = jdbcCalendar;
        }

        @Override
        public Object read() throws SQLException
        {
            final Date sqlDate = resultSet.getDate( columnIndex, jdbcCalendar );

            if ( resultSet.wasNull() )
            {
                return null;
            }

            return new Timestamp( sqlDate.getTime() );
        }
    }
    
    /**
     * Used for DOUBLE, FLOAT and DECIMAL columns and for other numeric columns with a nonzero
     * scale.
     */
    static class DecimalColumnReader
            extends BaseColumnReader
            
    {

        DecimalColumnReader(
                ResultSet resultSet,
                int jdbcIndex
        )
        {
            super( resultSet, jdbcIndex );
        }

        @Override
        public Object read() throws SQLException
        {
            final Object number = resultSet.getObject( columnIndex );

            if ( resultSet.wasNull() )
            {
                return null;
            }

            
            // A BigDecimal goes straight to normalizeBigDecimal without trying a long, so 5.00
            // comes back as the double 5.0; values such as Double pass through unchanged.
            return normalizeNumber( number );
        }

        @Override
        public Object normalize(Object raw)
        {
            return normalizeNumber( raw );
        }
    }

    /**
     * Shared by column reads and array elements: only BigDecimal and BigInteger are converted, and
     * any other value, null included, is returned as is.
     */
    public static Object normalizeNumber(Object value)
    {
            
            if ( value instanceof BigDecimal )
            {
                
                return normalizeBigDecimal((BigDecimal) value);
            }
            else if ( value instanceof BigInteger )
            {
                
                
                return normalizeBigInteger( (BigInteger) value );
            }
            else
            {
                return value;
            }

           
    }
    
    /**
     * Reader for JAVA_OBJECT columns; it accepts only values the driver already returns as a Map.
     */
    static class ObjectColumnReader extends  BaseColumnReader
         
    {

        ObjectColumnReader(
                ResultSetProcessor resultSetProcessor,
                int jdbcIndex
        )
        {
            super(resultSetProcessor.getResultSet(),  jdbcIndex );
        }

        @Override
        public Object read() throws SQLException
        {
            final Object obj = resultSet.getObject( columnIndex );

            if ( resultSet.wasNull() )
            {
                return null;
            }

            return asMap( obj );
        }

        @Override
        public Object normalize(Object raw) throws SQLException
        {
            return ColumnReader.asMap( raw );
        }
    }

   


    /**
     * Reader for numeric columns with scale 0, which returns a Long wherever the value fits.
     */
    static class LongColumnReader
            extends BaseColumnReader
            
    {
        

        LongColumnReader(
                ResultSet resultSet,
                int jdbcIndex
        )
        {
            super( resultSet, jdbcIndex );
        }

        @Override
        public Object read() throws SQLException
        {
            final Object obj = resultSet.getObject( columnIndex );

            if ( resultSet.wasNull() )
            {
                return null;
            }

            // Big numbers are narrowed by narrowOrDefault; any other type, such as Integer, is
            // re-read with getLong so the row holds a Long, and if getLong throws, the original
            // object is kept.
            return ColumnReader.narrowOrDefault( obj, () -> {
                try
                {
                    return resultSet.getLong( columnIndex );
                }
                catch ( Exception e )
                {
                    return obj;
                }
            } );
        }

        @Override
        public Object normalize(Object raw)
        {
            // With no cursor to re-read from, values that are not big numbers pass through as they
            // are.
            return ColumnReader.narrowOrSelf( raw );
        }
    }
    /**
     * Example: BigDecimal 42.00 gives 42L; 42.5 fails longValueExact and goes on to
     * normalizeBigDecimal, giving the double 42.5; BigInteger 2^63 does not fit a long and ends as
     * the string 9223372036854775808.
     */
    public static Object narrowOrDefault( Object obj, Supplier<Object> defaultSupplier )
    {
        if ( obj instanceof BigInteger )
        {
            return normalizeBigInteger( (BigInteger) obj );
        }
        else if ( obj instanceof BigDecimal )
        {
            try
            {
                return ( (BigDecimal) obj ).longValueExact();
            }
            catch ( ArithmeticException e )
            {
                return normalizeBigDecimal( (BigDecimal) obj );
            }
        }

        return defaultSupplier.get();
    }

    public static Object narrowOrSelf( Object obj )
    {
        // The fallback returns the input itself, so values that are not big numbers are unchanged.
        return narrowOrDefault( obj, () -> obj );
    }

    static Object normalizeBigInteger( BigInteger obj )
    {
        
        
        try
        {
            return obj.longValueExact();
        }
        catch ( ArithmeticException exception )
        {
            
            // Values outside the long range go through the decimal rule, so they end as a double
            // if it holds them to 16 significant digits, otherwise as a string.
            return normalizeBigDecimal( new BigDecimal( obj ) );
        }
    }

    static Object normalizeBigDecimal( BigDecimal obj )
    {
        
        
        
        final double doubleValue = obj.doubleValue();

        // Values beyond the double range, such as 1E400, turn infinite and are rejected with an
        // exception.
        if ( doubleValue == Double.POSITIVE_INFINITY || doubleValue == Double.NEGATIVE_INFINITY )
        {
            throw new ElasticsearchException(
                                    "Could not convert {} to a double value.",
                                    obj.toPlainString()
            );
        }

        // Rebuilds the double as a decimal rounded to 16 significant digits (DECIMAL64) and
        // compares by value, ignoring scale; 0.1 round-trips to 0.1000000000000000, equal, so the
        // double 0.1 is returned, while 12345678901234567.89 round-trips to 12345678901234570,
        // unequal, so the plain string is returned.
        final BigDecimal asBigDecimal = new BigDecimal( doubleValue, MathContext.DECIMAL64 );

        if ( asBigDecimal.compareTo( obj ) != 0 )
        {
            // the double would lose precision, keep the exact decimal text
            return obj.toPlainString();
        }

        return doubleValue;
    }

    /**
     * Anything that is not a Map, null included, raises an ElasticsearchException, which getValue
     * and normalizeValue rewrap with the column index; a null element in a JAVA_OBJECT array
     * therefore fails here.
     */
    static Object asMap( Object obj ) throws SQLException
    {
        if ( obj instanceof Map )
        {
            return obj;
        }

        throw new ElasticsearchException(
                                "Non standard JDBC object value: {}.", obj
        );
    }

    static class StructColumnReader
            extends BaseColumnReader
            
    {
        private ResultSetProcessor resultSetProcessor;

        StructColumnReader(
                ResultSetProcessor resultSetProcessor,
                int jdbcIndex
        )
        {
            super(resultSetProcessor.getResultSet(), jdbcIndex);
            this.resultSetProcessor = resultSetProcessor;
        }

        @Override
        public Object read() throws SQLException
        {
            final Object struct = resultSet.getObject( columnIndex );

            if ( resultSet.wasNull() )
            {
                return null;
            }

            if ( struct instanceof StructColumnReader )
            {
                return convertStruct(resultSetProcessor, (Struct) struct);
            }
            else
            {
                return convertStructValue(resultSetProcessor, struct);
            }
        }

        @Override
        public Object normalize(Object raw) throws SQLException
        {
            return convertStructValue(resultSetProcessor, raw);
        }
    }
    
    /**
     * Accepts only java.sql.Struct values; anything else, null included, raises an
     * ElasticsearchException.
     */
    public static Object convertStructValue(ResultSetProcessor resultSetProcessor, Object obj) throws SQLException
    {
        if ( obj instanceof Struct )
        {
            return convertStruct( resultSetProcessor, (Struct) obj);
        }

        throw new ElasticsearchException(
                                "Non standard JDBC struct value: {}.", obj
        );
    }

    /**
     * Builds an insertion-ordered map from the struct's attributes, named and normalized by the
     * processor looked up under the struct's SQL type name; getUdtProcessor throws when no
     * processor is registered for that name.
     */
    public static Object convertStruct( ResultSetProcessor resultSetProcessor, Struct struct ) throws SQLException
    {
        ResultSetProcessor typeResultSetProcessor = resultSetProcessor.getUdtProcessor(struct.getSQLTypeName());
        final Object[] attributes = struct.getAttributes();
        final Map<String, Object> structValue = new LinkedHashMap<>();
        int i = 0;
        for (Object value : attributes)
        {
            structValue.put(typeResultSetProcessor.getColumnName(i), typeResultSetProcessor.normalizeValue(i,  value));
            i++;
        }
        return structValue;
    }

    static class ArrayColumnReader
            extends BaseColumnReader
            
    {
        private final ResultSetProcessor resultSetProcessor;

        ArrayColumnReader(
                ResultSetProcessor resultSetProcessor,
                int jdbcIndex
        )
        {
            super( resultSetProcessor.getResultSet(), jdbcIndex );
            this.resultSetProcessor = resultSetProcessor;
        }

        @Override
        public Object read() throws SQLException
        {
            final Array array = resultSet.getArray( columnIndex );

            if ( resultSet.wasNull() )
            {
                return null;
            }

            return ColumnReader.convertArray(resultSetProcessor, array);
            
        }

        @Override
        public Object normalize(Object raw) throws SQLException
        {
            return convertArray(resultSetProcessor,  raw);
        }
    }
    /**
     * The element converter is chosen once from the array's base JDBC type, not per element.
     */
    public static Object convertArray( ResultSetProcessor resultSetProcessor, Object obj ) throws SQLException
    {
        if ( !( obj instanceof Array ) )
        {
            // Callers pass non-null values here: read() returns first on SQL NULL, and the nested
            // ARRAY converter maps null elements to null.
            throw new ElasticsearchException(
                                    "Type not supported as an array {}.",
                                    obj.getClass().getName()
            );
        }

        final Array array = (Array) obj;

        final int baseType = array.getBaseType();
        final JdbcTypeFamily family = JdbcTypeFamily.fromJdbcType( baseType );

        if ( family == null )
        {
            throw new ElasticsearchException(
                                    "Unsupported JDBC type {} on array {}.",
                                    baseType, array.getClass().getName()
            );
        }

        
        ValueConverter converter;
        // DATE and TIMESTAMP element types are not listed, so they reach the default branch and
        // throw.
        switch ( family )
        {
            case STRUCT:
                converter = o -> ColumnReader.convertStructValue( resultSetProcessor, o );
                break;
            case JAVA_OBJECT:
                converter = ColumnReader::asMap;
                break;
            case ARRAY:
                converter = arr -> arr == null ? null : ColumnReader.convertArray( resultSetProcessor, arr );
                break;
            case NUMERIC:
                // Mirrors the column choice in ResultSetProcessor but without the scale check:
                // DOUBLE, FLOAT and DECIMAL elements use normalizeNumber, all other numeric
                // elements use narrowOrSelf.
                if (baseType == Types.DOUBLE || baseType == Types.FLOAT || baseType == Types.DECIMAL)
                     converter = ( ColumnReader::normalizeNumber );
                else
                    converter = ( ColumnReader::narrowOrSelf );
                break;
            case BOOLEAN:
            case TIME:
            case CHARACTER:
                // A null converter means the elements are returned exactly as the driver gave
                // them.
                converter = null;
                break;
            default:
                throw new ElasticsearchException(
                                        "Unsupported JDBC type {} on array {}",
                                        baseType, array
                );
        }

        final Object[] nativeArray = (Object[]) array.getArray();

        if ( converter == null )
        {
            
            return nativeArray;
        }

        final Object[] convertedArray = new Object[nativeArray.length];

        int pos = 0;
        for ( final Object x : nativeArray )
        {
            convertedArray[pos++] = converter.convert( x );
        }

        return convertedArray;
    }

    /**
     * Like java.util.function.Function but allowed to throw SQLException, which the struct and
     * array converters need.
     */
    @FunctionalInterface
    static interface ValueConverter
    {
        Object convert( Object val ) throws SQLException;
    }
 

    

   
}
