/*
 * Wraps a plan signature as a cache key, so that two plans with equal signatures map to the same
 * cache entry. Equality and hash both come from the signature. The stream form is the signature
 * written as a named writeable, which is turned back into its concrete class by name when read.
 */
package io.siren.federate.core.planner.sql.logical;

import java.io.IOException;
import java.util.Objects;

import io.siren.federate.core.io.cache.CacheKey;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class LogicalCacheKey implements CacheKey{
    private final PlanSignature signature;
    public static final String LOGICAL_CACHE_KEY_NAME = "logical_cache_key";

    public LogicalCacheKey(PlanSignature signature) {
        // Null is rejected here because equals dereferences the signature without a null check.
        this.signature = Objects.requireNonNull(signature, "A LogicalDataSignature is needed to create a cache key");
    }

    public LogicalCacheKey(StreamInput in) throws IOException {
        this.signature = in.readNamedWriteable(PlanSignature.class);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeNamedWriteable(signature);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogicalCacheKey cacheKey = (LogicalCacheKey) o;
        return signature.equals(cacheKey.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(signature);
    }

    @Override
    public String getWriteableName() {
        return LOGICAL_CACHE_KEY_NAME;
    }
}
