package io.siren.federate.connector.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.core.Booleans;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.core.TimeValue;

/**
 * Converts the values of a parsed document source (a map from JSON) to the types of the
 * properties that hold them. A null value converts to null; a value of another type is rejected
 * with an IllegalArgumentException.
 */
public final class PropertyConverter {

    private PropertyConverter() {
    }

    @Nullable
    public static String asString(@Nullable Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * A number is truncated to an int; a string must hold an integer.
     */
    @Nullable
    public static Integer asInteger(@Nullable Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            return Integer.parseInt((String) value);
        }
        throw new IllegalArgumentException("Expected an integer but got [" + value + "].");
    }

    /**
     * Like asInteger, but a null value is rejected.
     */
    public static int asInt(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Expected an integer but got null.");
        }
        return asInteger(value);
    }

    /**
     * A string must be "true" or "false".
     */
    @Nullable
    public static Boolean asBoolean(@Nullable Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            return Booleans.parseBoolean((String) value);
        }
        throw new IllegalArgumentException("Expected a boolean but got [" + value + "].");
    }

    /**
     * Reads a number of milliseconds, as written for the start and end times of a job.
     */
    @Nullable
    public static TimeValue asTimeValue(@Nullable Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Number) {
            return TimeValue.timeValueMillis(((Number) value).longValue());
        } else if (value instanceof String) {
            return TimeValue.timeValueMillis(Long.parseLong((String) value));
        }
        throw new IllegalArgumentException("Expected a time in milliseconds but got [" + value + "].");
    }

    /**
     * A list gives the string form of each element; a single value gives a list of one.
     */
    @Nullable
    public static List<String> asStringList(@Nullable Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof List) {
            final List<String> strings = new ArrayList<>();
            for (Object element : (List<?>) value) {
                strings.add(asString(element));
            }
            return strings;
        }
        return Collections.singletonList(value.toString());
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static Map<String, Object> asMap(@Nullable Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        throw new IllegalArgumentException("Expected an object but got [" + value + "].");
    }

    /**
     * An unmodifiable list of the given strings, or null for a null array.
     */
    @Nullable
    public static List<String> toList(@Nullable String[] values) {
        return values == null ? null : Collections.unmodifiableList(Arrays.asList(values));
    }
}
