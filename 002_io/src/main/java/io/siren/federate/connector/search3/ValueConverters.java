/*
 * Static helpers that coerce loosely typed values, such as parsed settings, into specific types;
 * each returns null for null input.
 */
package io.siren.federate.connector.search3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.TimeValue;

public interface ValueConverters {
    static String asString(final Object obj) {
        return obj == null ? null : obj.toString();
    }

    static Integer asInteger(final Object obj) {
        // Numbers are narrowed, so 3.9 becomes 3; other values are parsed from their string form
        // and throw NumberFormatException when not numeric.
        return obj == null ? null : (obj instanceof Number)
                ? ((Number) obj).intValue() : Integer.parseInt(obj.toString());
    }

    static Long asLong(final Object obj) {
        return obj == null ? null : (obj instanceof Number)
                ? ((Number) obj).longValue() : Long.parseLong(obj.toString());
    }

    static TimeValue asTimeValue(final Object obj) {
        return obj == null ? null : (obj instanceof TimeValue)
                ? (TimeValue) obj : new TimeValue(asLong(obj));
    }

    static Boolean asBoolean(final Object obj) {
        // Any string other than a case-insensitive "true" yields false rather than an error.
        return obj == null ? null : (obj instanceof Boolean)
                ? (Boolean) obj : Boolean.parseBoolean(obj.toString());
    }

    static List<String> asList(final Object obj) {
        // Unchecked cast: a non-list value throws ClassCastException, and element types are not
        // checked.
        return obj == null ? null : (List) obj;
    }

    // While casting to a map is unchecked, there is no way in Java to check the content type on runtime.
    static Map<String, Object> asMap(final Object obj) {
        if (obj == null) {
            return null;
        } else if (!(obj instanceof Map)) {
            throw new ElasticsearchException("Invalid content. A map was expected. We got a "
                    + obj.getClass().toGenericString());
        }

        return (Map<String, Object>) obj;
    }

    static List<String> listOf(final String... strings) {
        // No arguments yields null, not an empty list; otherwise the result is an unmodifiable
        // copy of the arguments.
        if (strings == null || strings.length == 0) {
            return null;
        } else {
            final List<String> out = new ArrayList<>();
            Collections.addAll(out, strings);

            return Collections.unmodifiableList(out);
        }
    }
}
