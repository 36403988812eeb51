/*
 * A serializable aggregation bucket produced by a connector, holding a key, a value, an optional
 * string form of the key and named sub-aggregations. Equality and hashing compare array keys and
 * values by content. writeTo lays out key, value, key string and the sub-aggregation map in that
 * order. The writeable name tells a reader which bucket type follows in the stream.
 */
package io.siren.federate.connector.aggregation;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.NamedWriteable;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.search.aggregations.InternalAggregation;

public class ConnectorBucket implements NamedWriteable {

    public static final String WRITEABLE_NAME = "connector-bucket";
    /**
     * Key and value are plain Objects. Arrays are compared by content, and BigDecimal or
     * BigInteger values become strings when written.
     */
    private final Object key;
    private final Object value;
    /**
     * Null when the bucket has no string form of its key; the subclasses in this package always
     * pass null.
     */
    private final String keyAsString;
    private final Map<String, InternalAggregation> subAggregations;

    public ConnectorBucket(final Object key, final Object value, @Nullable final String keyAsString,
        final Map<String, InternalAggregation> aggregations) {
        this.key = key;
        this.value = value;
        this.keyAsString = keyAsString;
        this.subAggregations = aggregations;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public String getKeyAsString() {
        return keyAsString;
    }

    public Map<String, InternalAggregation> getSubAggregations() {
        return subAggregations;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Array keys and values are hashed element by element, matching the deepEquals used in
        // equals. Two buckets keyed by separate new Object[]{"a", 1} arrays therefore get the same
        // hash.
        result = 31 * result + (key.getClass().isArray() ? Arrays.hashCode((Object[]) key) : Objects.hashCode(key));
        result = 31 * result + (value.getClass().isArray() ? Arrays.hashCode((Object[]) value) : Objects.hashCode(value));
        result = 31 * result + Objects.hashCode(keyAsString);
        result = 31 * result + Objects.hashCode(subAggregations);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null)
            return false;

        if (obj == this)
            return true;

        // Requires an exact class match, so a ConnectorBucket never equals a subclass instance.
        // Fields added by subclasses take no part in the comparison.
        if (obj.getClass() != getClass())
            return false;

        final ConnectorBucket that = (ConnectorBucket) obj;

        return Objects.deepEquals(this.key, that.key) && Objects.deepEquals(this.value, that.value) &&
                Objects.equals(this.keyAsString, that.keyAsString) &&
                Objects.equals(this.subAggregations, that.subAggregations);
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        // BigDecimal and BigInteger keys and values are written as strings
        if (getKey() instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so new BigDecimal("1E+3") is written as
            // "1000". The reader gets a String back, not the numeric type.
            out.writeGenericValue(((BigDecimal) getKey()).toPlainString());
        } else if (getKey() instanceof BigInteger) {
            out.writeGenericValue(getKey().toString());
        } else {
            out.writeGenericValue(getKey());
        }
        if (getValue() instanceof BigDecimal) {
            out.writeGenericValue(((BigDecimal) getValue()).toPlainString());
        } else if (getValue() instanceof BigInteger) {
            out.writeGenericValue(getValue().toString());
        } else {
            out.writeGenericValue(getValue());
        }
        out.writeOptionalString(getKeyAsString());
        // Map keys are the sub-aggregation names. Each value is written as a named writeable, so
        // the reader can pick its class by name.
        out.writeMap(getSubAggregations(), (o, k) -> o.writeString(k), (o, v) -> o.writeNamedWriteable(v));
    }

    @Override
    public String getWriteableName() {
        // Name under which readers look up this bucket type; each subclass returns its own name.
        return WRITEABLE_NAME;
    }
}
