/*
 * Cache key for a broadcast join: it extends the DataId-based key with the parent field name and
 * the parent runtime mappings, so results computed for another field or other runtime mappings get
 * separate entries. The stream constructor reads these values in the same order writeTo writes
 * them: the inherited DataId first, then the field name, then the generic map.
 */
package io.siren.federate.core.io.cache;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class BroadcastJoinCacheKey extends DataIdCacheKey {
    public static final String BROADCAST_JOIN_CACHE_KEY = "broadcast_join_cache_key";

    /**
     * Required join field on the parent side; the constructor rejects null with a
     * NullPointerException.
     */
    private final String parentField;
    /**
     * Not null-checked here; the test constructor passes an empty map.
     */
    private final Map<String, Object> parentRuntimeMappings;

    public BroadcastJoinCacheKey(DataId signature, String parentField, Map<String, Object> parentRuntimeMappings) {
        super(signature);
        this.parentField = Objects.requireNonNull(parentField, "[parentField] is a required argument");
        this.parentRuntimeMappings = parentRuntimeMappings;
    }

    @VisibleForTesting
    public BroadcastJoinCacheKey(DataId signature, String parentField) {
        this(signature, parentField, Collections.emptyMap());
    }

    /**
     * Must mirror writeTo: after super(in) reads the DataId, the string and map are read in the
     * order they were written.
     */
    public BroadcastJoinCacheKey(StreamInput in) throws IOException {
        super(in);
        this.parentField = in.readString();
        this.parentRuntimeMappings = in.readGenericMap();
    }

    @Override
    public String getWriteableName() {
        return BROADCAST_JOIN_CACHE_KEY;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(parentField);
        out.writeGenericMap(parentRuntimeMappings);
    }

    @Override
    public boolean equals(Object o) {
        // Two keys are equal only when the DataId, the parent field and the runtime mappings all
        // match, so the same data joined on another field is a different entry.
        return super.equals(o)
                && o instanceof BroadcastJoinCacheKey cacheKey
                && (Objects.equals(parentField, cacheKey.parentField)
                        && Objects.equals(parentRuntimeMappings, cacheKey.parentRuntimeMappings));
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), parentField, parentRuntimeMappings);
    }
}
