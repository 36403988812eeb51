/*
 * Turns a source value into a long for the unsigned holders. It picks a converter by the value's
 * runtime class, except that double and float planner types force the `Double` and `Float`
 * converters. Strings, as UTF-8 bytes, and byte arrays are hashed with `Murmur3Hash.hash128`.
 * Short, Integer and Long are widened, floats and doubles become Lucene sortable bits, and
 * booleans become 1 or 0. A null value, a null planner type or a class with no converter raises
 * `IOException`.
 */
package io.siren.federate.connector.task;

import io.siren.federate.core.hash.Murmur3Hash;
import io.siren.federate.core.planner.elasticsearch.FieldType2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.util.NumericUtils;

public final class ValueConverter {

    /**
     * Looked up by exact class, so a `Number` type not listed here, such as `BigDecimal`, finds no
     * converter.
     */
    private static final Map<Class<?>, Converter> converters;

    static {
        Map<Class<?>, Converter> map = new HashMap<>();
        map.put(String.class, (Converter<String>) value -> {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            return Murmur3Hash.hash128(bytes, 0, bytes.length, 0L);
        });
        map.put(Short.class, (Converter<Number>) value -> value.longValue());
        map.put(Integer.class, (Converter<Number>) value -> value.longValue());
        map.put(Long.class, (Converter<Number>) value -> value.longValue());
        // The sortable int is widened to a long, so the result fits in 32 bits.
        map.put(Float.class, (Converter<Number>) value -> (long) NumericUtils.floatToSortableInt(value.floatValue()));
        map.put(Double.class, (Converter<Number>) value -> NumericUtils.doubleToSortableLong(value.doubleValue()));
        map.put(Boolean.class, (Converter<Boolean>) value -> value ? 1l : 0);
        map.put(byte[].class, (Converter<byte[]>) value -> Murmur3Hash.hash128(value, 0, value.length, 0L));
        converters = Collections.unmodifiableMap(map);
    }
    /**
     * The private constructor throws, so even a reflective call creates no instance.
     */
    private ValueConverter() {
        throw new RuntimeException("By design this class cannot be instantiated.");
    }

    public static long convert(Class<? extends FieldType2> plannerType, Object value) throws IOException {
        if (value == null) {
            throw new IOException("Unexpected null value");
        }

        if(plannerType == null) {
            throw new IOException("Unexpected null planner type");
        }

        Class type = resolveType(plannerType, value);
        Converter converter = converters.get(type);
        if (converter == null) {
            throw new IOException("can not convert value of type [" + type + "]");
        }
        //noinspection unchecked
        return converter.convert(value);
    }

    /**
     * With a `DoubleType` planner and an `Integer` value of 3, the `Double` converter gives
     * `doubleToSortableLong(3.0)`; other planner types keep the value's class, so the same 3 would
     * map to 3.
     */
    private static Class resolveType(Class<? extends FieldType2> plannerType, Object value) {
        // Double and float planner types always use the Double and Float converters
        if(plannerType == FieldType2.DoubleType.class) {
            return Double.class;
        }
        if(plannerType == FieldType2.FloatType.class) {
            return Float.class;
        }
        return value.getClass();
    }

    public interface Converter<V> {
        long convert(V value);
    }
}
