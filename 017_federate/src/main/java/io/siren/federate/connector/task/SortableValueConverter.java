package io.siren.federate.connector.task;

import io.siren.federate.core.hash.Murmur3Hash;
import io.siren.federate.core.planner.elasticsearch.FieldType2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.util.NumericUtils;

/**
 * Convenience class to encapsulate the logic for converting values to comparable longs.
 */
public final class SortableValueConverter {

    /**
     * Keys are exact runtime classes; subclasses and arrays other than byte[] find no converter.
     */
    private static final Map<Class<?>, ValueConverter> converters;

    static {
        final Map<Class<?>, ValueConverter> byType = new HashMap<>();
        byType.put(String.class, (Object value) -> {
            final byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            return Murmur3Hash.hash128(bytes, 0, bytes.length, 0);
        });
        byType.put(Short.class, (Object value) ->
                ((Number)value).longValue()
        );
        byType.put(Integer.class, (Object value) ->
                ((Number)value).longValue()
        );
        byType.put(Long.class, (Object value) ->
                ((Number)value).longValue()
        );
        // Sortable encoding keeps float order, so -1.0f maps below 0.0f; the int is then widened
        // to long.
        byType.put(Float.class, (Object value) ->
                NumericUtils.floatToSortableInt(((Number) value).floatValue())
        );
        byType.put(Double.class, (Object value) ->
                NumericUtils.doubleToSortableLong(((Number) value).doubleValue())
        );
        // false maps to 0, true to 1.
        byType.put(Boolean.class, (Object value) ->
                (boolean) value ? 1L : 0L
        );
        byType.put(byte[].class, (Object value) -> {
            byte[] bytes = (byte[]) value;
            return Murmur3Hash.hash128(bytes, 0, bytes.length, 0L);
        });
        converters = Collections.unmodifiableMap(byType);
    }

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private SortableValueConverter() {
        throw new RuntimeException("By design this class cannot be instantiated.");
    }

    /**
     * Convert a value to a long
     * @param plannerType The planner type of the value to convert
     * @param value the value to convert
     * @return the converted value as a long
     * @throws IOException if the conversion could not be performed as expected
     */
    public static long convertToLong(final Class<? extends FieldType2> plannerType, final Object value) throws IOException {
        // Null value or planner type is reported as IOException rather than failing inside a
        // converter.
        if (value == null) {
            throw new IOException("Unexpected null value");
        }
        if (plannerType == null) {
            throw new IOException("Unexpected null planner type");
        }
        final Class type = resolveValueType(plannerType, value);
        final ValueConverter converter = converters.get(type);
        if (converter == null) {
            throw new IOException("can not convert value of type [" + type + "]");
        }
        return converter.convert(value);
    }

    /**
     * For DoubleType and FloatType any Number is converted as a floating value, so Integer 3
     * becomes the sortable form of 3.0 rather than 3; a non-Number value there fails with
     * ClassCastException. Other planner types pick the converter by the value's runtime class.
     */
    private static Class resolveValueType(final Class<? extends FieldType2> plannerType, final Object value) {
        // for double and float planner types the planner type decides the value class
        if (plannerType == FieldType2.DoubleType.class) {
            return Double.class;
        } else if (plannerType == FieldType2.FloatType.class) {
            return Float.class;
        }
        return value.getClass();
    }

    /**
     * Callback for converting a value to a long
     * @param <V> The expected type of the value to convert
     */
    public interface ValueConverter<V> {

        /**
         * Convert a value to a long
         * @param value The value to convert
         * @return the converted value
         */
        long convert(V value);

    }

}
