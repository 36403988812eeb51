/*
 * Maps a single source-field value to a long so it can be stored in a tuple. A static table keyed
 * by the value's exact runtime class picks the conversion: numbers become their long value,
 * booleans become 1 or 0, and strings and byte arrays become a 64-bit hash.
 */
package io.siren.federate.connector.search2;

import io.siren.federate.core.util.HashUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ValueConverter {

    public interface Converter<V> {
        long convert(V value);
    }

    /**
     * Lookup uses getClass(), so only these exact classes match; a Short, a BigDecimal or a nested
     * Map has no converter.
     */
    private static final Map<Class<?>, Converter> convertersByType;

    static {
        Map<Class<?>, Converter> converters = new HashMap<>();
        converters.put(String.class, (Converter<Object>) value -> {
            // Strings are hashed over their UTF-8 bytes with seed 0L, the same call used for
            // byte[], so a string and its UTF-8 bytes map to the same long.
            byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
            return HashUtil.hash64(bytes, 0, bytes.length, 0L);
        });
        converters.put(Integer.class, (Converter<Object>)value -> {return ((Integer)value).longValue();});
        converters.put(Long.class, (Converter<Object>)value -> {return ((Long)value).longValue();});
        // Float and Double are truncated toward zero, so 3.7 becomes 3, -2.5 becomes -2, and 3.2
        // and 3.9 give the same long.
        converters.put(Float.class, (Converter<Object>)value -> {return ((Float)value).longValue();});
        converters.put(Double.class, (Converter<Object>)value -> {return ((Double)value).longValue();});
        converters.put(Boolean.class, (Converter<Object>)value -> {return ((Boolean)value)?1:0;});
        converters.put(byte[].class, (Converter<Object>)value -> {return HashUtil.hash64(((byte[])value), 0, ((byte[])value).length, 0L);});
        convertersByType = Collections.unmodifiableMap(converters);
    }

    /**
     * Null and unmapped types both throw IOException, which HitTupleExpander lets propagate.
     */
    public static long toLong(Object value) throws IOException {
        if (value == null) {
            throw new IOException("Unexpected null value");
        }

        Class<?> type = value.getClass();
        Converter converter = convertersByType.get(type);
        if (converter != null) {
            return converter.convert(value);
        }
        throw new IOException("can not convert value of type ["+ type +"]");
    }


}
