/*
 * Static helpers that turn loosely typed configuration or JSON values into typed Java values. Each
 * converter maps null to null; the others either convert the value or throw.
 */
package io.siren.federate.connector.n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.TimeValue;

/**
 * A convenient collection of json value converters.
 */
public interface Converters {
    static String asString(Object object) {
        return object == null ? null : object.toString();
    }

    /**
     * A Number is narrowed with intValue, so 2.9 becomes 2 and a long past the int range wraps.
     * Any other object is parsed from its toString, and text such as "abc" throws
     * NumberFormatException.
     */
    static Integer asInteger(Object object) {
        return object == null ? null :
                object instanceof Number ? ((Number)object).intValue() :
                        Integer.parseInt(object.toString());
    }

    static Long asLong(Object object) {
        return object == null ? null :
                object instanceof Number ? ((Number)object).longValue() :
                        Long.parseLong(object.toString());
    }

    /**
     * A value that is not already a TimeValue goes through asLong and becomes a millisecond count,
     * so 5000 means five seconds. A unit string such as "5s" fails the numeric parse.
     */
    static TimeValue asTimeValue(Object object) {
        if (object == null) {
            return null;
        }

        if (object instanceof TimeValue) {
            return (TimeValue)object;
        }

        return new TimeValue(asLong(object));
    }

    /**
     * A non-Boolean is parsed from its text, which gives true only for "true" in any case. "yes"
     * or "1" gives false.
     */
    static Boolean asBoolean(Object object) {
        return object == null ? null :
                object instanceof Boolean ? ((Boolean)object).booleanValue() :
                        Boolean.parseBoolean(object.toString());
    }

    /**
     * The cast does not check the elements. A list holding non-strings only fails with
     * ClassCastException when an element is later read as a String.
     */
    @SuppressWarnings("unchecked")
    static List<String> asList(Object object) {
        return object == null ? null : (List<String>)object;
    }

    static Map<String, Object> asMap(Object object) {
        if (object == null) {
            return null;
        }

        if (!(object instanceof Map)) {
            throw new ElasticsearchException("Invalid content. A map was expected. We got a "
                    + object.getClass().toGenericString());
        }
        @SuppressWarnings("unchecked")
        final Map<String, Object> map = (Map<String, Object>)object;
        return map;
    }

    /**
     * Returns null, not an empty list, for no items. Otherwise it returns an unmodifiable copy, so
     * later changes to the varargs array do not reach it.
     */
    static List<String> listOf(final String... items) {
        if (items == null || items.length == 0) {
            return null;
        }
        final List<String> list = new ArrayList<>();
        Collections.addAll(list, items);
        return Collections.unmodifiableList(list);
    }
}
