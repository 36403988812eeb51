/*
 * Base cache key wrapping one DataId; it serializes as a named writeable and compares by DataId
 * alone, and the join-specific keys extend it and add their own fields after it.
 */
package io.siren.federate.core.io.cache;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class DataIdCacheKey implements CacheKey {
    public static final String DATA_ID_CACHE_KEY = "data_id_cache_key";

    private final DataId dataId;

    public DataIdCacheKey(DataId signature) {
        // A null DataId is rejected here, so equals and hashCode can rely on a non-null dataId.
        this.dataId = Objects.requireNonNull(signature, "A DataId is needed to create a cache key");
    }

    public DataIdCacheKey(StreamInput in) throws IOException {
        // Needs the DataId implementations to be registered as named writeables so
        // readNamedWriteable can find the concrete class.
        this.dataId = in.readNamedWriteable(DataId.class);
    }

    @Override
    public String getWriteableName() {
        return DATA_ID_CACHE_KEY;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeNamedWriteable(dataId);
    }

    @Override
    public boolean equals(Object o) {
        // Subclasses call this first, so any DataIdCacheKey with an equal DataId passes here and
        // the subclass adds its own checks.
        return o instanceof DataIdCacheKey cacheKey && dataId.equals(cacheKey.dataId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dataId);
    }

}
