/*
 * Maps field values to longs through a fixed registry keyed by class. Strings and byte arrays
 * become HashUtil hashes, so equal inputs give equal longs. Short, Integer and Long are widened,
 * floats and doubles use Lucene's sortable encoding so numeric order is kept, and booleans become
 * 1 or 0. The value's class picks the converter, except that double and float planner types force
 * the matching floating-point converter. The registry is built once in a static block and cannot
 * be changed afterwards.
 */
package io.siren.federate.connector.search2;

import io.siren.federate.core.planner.types.PlannerTypes;
import io.siren.federate.core.util.HashUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.util.NumericUtils;

/**
 * Converts field values from their internal representation to sortable longs
 */
public final class SortableConverter {
    /**
     * Converts a single value to a sortable long.
     *
     * @param <V> Value type
     */
    public interface Converter<V> {
        long convert(V value);
    }

    /**
     * Keyed by exact class, so a class without an entry such as Byte or BigDecimal finds no
     * converter, and neither does a subclass.
     */
    private static final Map<Class<?>, Converter> CONVERTERS;

    static {
        Map<Class<?>, Converter> converters = new HashMap<>();
        // The string is encoded as UTF-8 before hashing, so it matches the byte[] converter given
        // the same bytes.
        converters.put(String.class, (Converter<Object>) v -> {
            byte[] bytes = ((String) v).getBytes(StandardCharsets.UTF_8);
            return HashUtil.hash(bytes, 0, bytes.length, 0);
        });
        converters.put(Short.class, (Converter<Object>) v -> ((Number) v).longValue());
        converters.put(Integer.class, (Converter<Object>) v -> ((Number) v).longValue());
        converters.put(Long.class, (Converter<Object>) v -> ((Number) v).longValue());
        // floatToSortableInt returns an int that is widened to a long, so sorting the longs keeps
        // float order, negatives included.
        converters.put(Float.class, (Converter<Object>) v -> NumericUtils.floatToSortableInt(((Number) v).floatValue()));
        converters.put(Double.class, (Converter<Object>) v -> NumericUtils.doubleToSortableLong(((Number) v).doubleValue()));
        // true maps to 1 and false to 0, so false sorts first.
        converters.put(Boolean.class, (Converter<Object>) v -> ((Boolean) v) ? 1 : 0);
        converters.put(byte[].class, (Converter<Object>) v -> HashUtil.hash((byte[]) v, 0, ((byte[]) v).length, 0));

        CONVERTERS = Collections.unmodifiableMap(converters);
    }

    private SortableConverter() {
        // Throwing here also blocks construction through reflection.
        throw new RuntimeException("By design this class cannot be instantiated.");
    }

    /**
     * Null value or null planner type raises an IOException rather than returning a default. A
     * value with no registered converter raises an IOException that names its class.
     */
    public static long toSortableLong(Class<? extends PlannerTypes> plannerType, Object value) throws IOException {
        if (value == null) {
            throw new IOException("Unexpected null value");
        }
        if (plannerType == null) {
            throw new IOException("Unexpected null planner type");
        }
        // double and float planner types pick their converter whatever the class of the value
        final Class type = resolveValueClass(plannerType, value);
        final Converter converter = CONVERTERS.get(type);
        if (converter == null) {
            throw new IOException("can not convert value of type [" + type + "]");
        }
        return converter.convert(value);
    }

    /**
     * Example: DoubleType with Integer 3 picks the Double converter, which reads 3.0 and returns
     * its sortable long. An Integer under any other planner type is converted by widening.
     */
    private static Class resolveValueClass(Class<? extends PlannerTypes> plannerType, Object value) {
        if (plannerType == PlannerTypes.DoubleType.class) {
            return Double.class;
        } else if (plannerType == PlannerTypes.FloatType.class) {
            return Float.class;
        }
        return value.getClass();
    }
}
