/*
 * Null-tolerant casts for loosely typed values: each returns null for null input and otherwise
 * converts or casts to the target type.
 */
package io.siren.federate.connector.jdbc2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.TimeValue;

public interface ValueCasts
{

    static String asString( Object obj )
    {
        return obj == null ? null : obj.toString();
    }

    static Integer asInteger( Object obj )
    {
        // Numbers are narrowed with intValue, so 3.9 gives 3 and a long beyond the int range
        // wraps; other values are parsed from their text and throw NumberFormatException if that
        // is not an integer.
        return obj == null ? null : obj instanceof Number ?
                        ( (Number) obj ).intValue() : Integer.parseInt( obj.toString() );
    }

    static Long asLong( Object obj )
    {
        return obj == null ? null : obj instanceof Number ?
                        ( (Number) obj ).longValue() : Long.parseLong( obj.toString() );
    }

    static TimeValue asTimeValue( Object obj )
    {
        // A plain number, or text that asLong parses, is taken as milliseconds.
        return obj == null ? null : obj instanceof TimeValue ?
                        (TimeValue) obj : new TimeValue( asLong( obj ) );
    }

    static Boolean asBoolean( Object obj )
    {
        // parseBoolean gives true only for "true" in any case; any other text, such as "yes",
        // gives false.
        return obj == null ? null : obj instanceof Boolean ?
                        (Boolean) obj : Boolean.parseBoolean( obj.toString() );
    }

    @SuppressWarnings( "unchecked" )
    static List<String> asList( Object obj )
    {
        // The cast checks only that the value is a List; element types are not checked, so a
        // non-String element fails later where it is used.
        return obj == null ? null : (List<String>) obj;
    }

    @SuppressWarnings( "unchecked" )
    static Map<String, Object> asMap( Object obj )
    {
        if ( obj == null )
        {
            return null;
        }

        if ( obj instanceof Map )
        {
            return (Map<String, Object>) obj;
        }
        else
        {
            throw new ElasticsearchException( "Invalid content. A map was expected. We got a " + obj.getClass().toGenericString() );
        }
    }

    static List<String> toUnmodifiableList(
            String... names
    )
    {
        // Null or no names give null, not an empty list.
        if ( names == null || names.length == 0 )
        {
            return null;
        }

        final List<String> tmpList = new ArrayList<>();
        Collections.addAll( tmpList, names );
        return Collections.unmodifiableList( tmpList );
    }

}
