/*
 * Maps a single field value to a long for tuple storage, choosing a converter by the value's exact
 * runtime class from a fixed, unmodifiable table. Strings (as UTF-8 bytes) and byte arrays are
 * hashed with HashUtil.hash64 using seed 0, numbers are narrowed to long, and booleans become 1 or
 * 0.
 */
package io.siren.federate.connector.search;

import io.siren.federate.core.util.HashUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ValueConverter {

    private static final Map<Class<?>, Converter> CONVERTERS;

    static {
        Map<Class<?>, Converter> converters = new HashMap<>();
        converters.put(String.class, v -> {
            byte[] bytes = ((String) v).getBytes(StandardCharsets.UTF_8);
            return HashUtil.hash64(bytes, 0, bytes.length, 0L);
        });
        converters.put(Integer.class, v -> ((Integer) v).longValue());
        converters.put(Long.class, v -> ((Long) v).longValue());
        // Float and Double drop the fraction toward zero; for example, 2.9 becomes 2 and -2.9
        // becomes -2.
        converters.put(Float.class, v -> ((Float) v).longValue());
        converters.put(Double.class, v -> ((Double) v).longValue());
        converters.put(Boolean.class, v -> ((Boolean) v) ? 1L : 0L);
        converters.put(byte[].class, v -> HashUtil.hash64((byte[]) v, 0, ((byte[]) v).length, 0L));
        CONVERTERS = Collections.unmodifiableMap(converters);
    }

    public static long toLong(Object value) throws IOException {

        if (value == null) {
            throw new IOException("Unexpected null value");
        }

        Class<?> type = value.getClass();
        // Lookup is by exact class, so a Short or a BigDecimal finds no converter and falls
        // through to the IOException.
        Converter converter = CONVERTERS.get(type);

        if (converter != null) {
            return converter.convert(value);
        }

        throw new IOException("can not convert value of type [" + type + "]");
    }

    public static interface Converter<V> {
        long convert(V value);
    }
}
