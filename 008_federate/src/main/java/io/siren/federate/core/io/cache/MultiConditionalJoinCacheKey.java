/*
 * Cache key for a join on several conditions: it adds the list of join conditions to the DataId
 * key and keeps them in one fixed order, so the same conditions given in another order yield an
 * equal key and hash.
 */
package io.siren.federate.core.io.cache;

import io.siren.federate.core.index.query.condition.JoinConditionBuilder;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class MultiConditionalJoinCacheKey extends DataIdCacheKey {
    public static final String MULTICONDITIONAL_JOIN_CACHE_KEY = "multiconditional_join_cache_key";

    private final List<JoinConditionBuilder> conditions;

    public MultiConditionalJoinCacheKey(DataId signature, List<JoinConditionBuilder> conditions) {
        super(signature);
        // Sorting by hashCode makes the key independent of input order: [c1, c2] and [c2, c1] both
        // become the list ordered by hash. The sort is stable, so conditions with equal hashes
        // keep their given order. The result is an unmodifiable list.
        this.conditions = Objects.requireNonNull(conditions, "[conditions] is a required argument")
                .stream()
                .sorted(Comparator.comparingInt(JoinConditionBuilder::hashCode))
                .toList();
    }

    public MultiConditionalJoinCacheKey(StreamInput in) throws IOException {
        super(in);
        // No re-sort is needed: writeTo writes the already-sorted list, so it is read back in that
        // order.
        this.conditions = in.readCollectionAsList(JoinConditionBuilder::new);
    }

    @Override
    public String getWriteableName() {
        return MULTICONDITIONAL_JOIN_CACHE_KEY;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeCollection(conditions);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass or a plain DataIdCacheKey is never equal to
        // this key.
        if (o == null || getClass() != o.getClass()) return false;
        MultiConditionalJoinCacheKey cacheKey = (MultiConditionalJoinCacheKey) o;
        return super.equals(o)
                && Objects.equals(conditions, cacheKey.conditions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), conditions);
    }
}
