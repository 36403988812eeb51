package io.siren.federate.connector.search2;

import io.siren.federate.core.hash.Murmur3Hash;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.lucene.util.NumericUtils;

/**
 * Maps field values to longs for tuples. Strings and byte arrays become hashes with seed 0, so
 * equal inputs give equal longs, but distinct inputs may collide.
 */
public final class SqlValueConverter {

    private SqlValueConverter() {
        throw new RuntimeException("By design this class cannot be instantiated.");
    }

    private static final Map<Class<?>, ValueConverter> CONVERTERS;

    static {
        final Map<Class<?>, ValueConverter> converters = new HashMap<>();

        converters.put(String.class, (ValueConverter<String>)
                v -> {
                    byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
                    return Murmur3Hash.hash128(bytes, 0, bytes.length, 0);
                });
        converters.put(Short.class, (ValueConverter<Number>) v -> v.longValue());
        converters.put(Integer.class, (ValueConverter<Number>) v -> v.longValue());
        converters.put(Long.class, (ValueConverter<Number>) v -> v.longValue());
        // Sortable encodings keep numeric order. A smaller float gives a smaller int, which is
        // then widened to long.
        converters.put(Float.class, (ValueConverter<Number>) v -> NumericUtils.floatToSortableInt(v.floatValue()));
        converters.put(Double.class,(ValueConverter<Number>) v -> NumericUtils.doubleToSortableLong(v.doubleValue()));
        converters.put(Boolean.class, (ValueConverter<Boolean>) v -> v.booleanValue() ? 1l : 0l);
        converters.put(byte[].class, (ValueConverter<byte[]>)
                v -> Murmur3Hash.hash128(v, 0, v.length, 0));

        CONVERTERS = Collections.unmodifiableMap(converters);
    }

    /**
     * Converts a supported sql object, such as an ES field into a Java primitive. If there is no supported conversion for
     * a given value, an Exception will be thrown.
     *
     * @param sqlType field type of value to convert.
     * @param value A object representing a field value in ES.
     * @return The primitive representation of the supplied ES field value.
     * @throws IOException Thrown if a value could not be converted.
     */
    public static long convert(SqlTypeName sqlType, Object value) throws IOException {
        if (value == null) {
            throw new IOException("Unexpected null value");
        }

        if (sqlType == null) {
            throw new IOException("Unexpected null sql type");
        }

        // FLOAT and DOUBLE go by SQL type, so an Integer 3 in a DOUBLE column converts as 3.0. All
        // other types go by the value's runtime class.
        Class type = resolveJavaType(sqlType, value);
        // The lookup uses the exact class, so Byte, Character or BigDecimal values find no
        // converter and raise IOException.
        ValueConverter converter = CONVERTERS.get(type);
        if (converter != null) {
            return converter.convert(value);
        }

        throw new IOException("can not convert value of type [" + type + "]");
    }

    private static Class resolveJavaType(SqlTypeName sqlType, Object value) {
        switch (sqlType) {
            case FLOAT:
                return Float.class;
            case DOUBLE:
                return Double.class;
            default:
                return value.getClass();

        }
    }

    public interface ValueConverter<V> {
        long convert(V value);
    }
}
