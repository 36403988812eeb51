/*
 * Wraps a logical data signature as a cache key that can be sent over the wire and compared by
 * value. Equality and hashing are handed to the signature. Serialization writes the signature as a
 * named writeable, so the reading side can rebuild the concrete signature subclass from its name.
 */
package io.siren.federate.core.planner.aqp.logical;

import io.siren.federate.core.io.cache.CacheKey;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class LogicalCacheKey
        implements CacheKey
{

    private final LogicalDataSignature signature;

    public static final String NAME = "logical_cache_key";

    public LogicalCacheKey(final LogicalDataSignature signature) {
        this.signature = Objects.requireNonNull(signature, "A LogicalDataSignature is needed to create a cache key");
    }

    public LogicalCacheKey(final StreamInput in) throws IOException {
        // The concrete signature class is looked up by its writeable name, so it must be
        // registered in the named writeable registry of the stream.
        signature = in.readNamedWriteable(LogicalDataSignature.class);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeNamedWriteable(signature);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
        {
            return true;
        }
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // LogicalCacheKey.
        if (o == null
                || getClass() != o.getClass())
        {
            return false;
        }

        LogicalCacheKey cacheKey = (LogicalCacheKey) o;
        return signature.equals(cacheKey.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(signature);
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }
}
