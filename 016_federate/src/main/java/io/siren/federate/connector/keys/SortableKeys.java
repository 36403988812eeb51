package io.siren.federate.connector.keys;

import io.siren.federate.core.planner.types.PlannerTypes;
import io.siren.federate.core.util.HashUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.util.NumericUtils;

public final class SortableKeys {

    public interface Converter<V> {

        long convert(V value);
    }

    private static final Map<Class<?>, Converter> converters;
    static {
        Map<Class<?>, Converter> map = new HashMap<>();
        // Strings are hashed, so their keys group equal values but do not follow string order.
        map.put(String.class, (Converter<String>) value -> {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            return HashUtil.hash64(bytes, 0, bytes.length, 0L);
        });
        map.put(Short.class, (Converter<Number>) Number::longValue);
        map.put(Integer.class, (Converter<Number>) Number::longValue);
        map.put(Long.class, (Converter<Number>) Number::longValue);
        // The sortable int is widened with its sign, so float order still matches long order.
        map.put(Float.class, (Converter<Number>) value -> (long) NumericUtils.floatToSortableInt(value.floatValue()));
        map.put(Double.class, (Converter<Number>) value -> NumericUtils.doubleToSortableLong(value.doubleValue()));
        map.put(Boolean.class, (Converter<Boolean>) value -> value ? 1 : 0);
        // we do not store the content of byte array, instead we hash the content
        map.put(byte[].class, (Converter<byte[]>) value -> HashUtil.hash64(value, 0, value.length, 0L));
        converters = Collections.unmodifiableMap(map);
    }

    private SortableKeys() {
        // Throwing also blocks instantiation through reflection.
        throw new RuntimeException("By design this class cannot be instantiated.");
    }

    /**
     * Converts the value according to plannerType into a sortable long
     *
     * @param plannerType representing the type to which the value should be cast
     * @param value to be converted into a long
     * @return sortable long
     * @throws IOException when the value or planner type is null, or the type was not recognised
     */
    public static long toSortableLong(Class<? extends PlannerTypes> plannerType, Object value) throws IOException {
        if (value == null) {
            throw new IOException("Unexpected null value");
        }
        if (plannerType == null) {
            throw new IOException("Unexpected null planner type");
        }

        Class valueType = resolveValueType(plannerType, value);
        // Lookup is by exact class, so subclasses and unlisted types such as Byte or BigDecimal
        // end in the IOException below.
        Converter converter = converters.get(valueType);
        if (converter == null) {
            throw new IOException("can not convert value of type [" + valueType + "]");
        }

        return converter.convert(value);
    }

    // we can have two java types that map to the same planner type
    // in scenarios where there is a interference between two java types
    // sharing same planner type this method intervene to solve it
    private static Class resolveValueType(Class<? extends PlannerTypes> plannerType, Object value) {
        // Forcing the floating type keys any Number consistently: Integer 3 under DoubleType
        // becomes doubleToSortableLong(3.0), the same key as Double 3.0.
        if (plannerType == PlannerTypes.DoubleType.class){
            return Double.class;
        } else if (plannerType == PlannerTypes.FloatType.class) {
            return Float.class;
        }
        return value.getClass();
    }
}
