/*
 * Maps each locked shard, keyed by node id, index UUID, index name and shard number, to the search
 * context id that keeps it open. Maps are filled from create-lock shard responses, from the
 * stream, or from a decoded SearchContextId, and encodeToString goes the other way, turning the
 * map into a SearchContextId string. Filtering by node or by index returns either the same
 * instance or a new subset map, and getNodeIds supplies the release request's target nodes. A
 * released flag travels with the map but is set only by markReleased or by deserialization.
 */
package io.siren.federate.core.action.search.lock;

import com.carrotsearch.hppc.ObjectObjectHashMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.elasticsearch.TransportVersion;
import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.action.search.SearchContextIdForNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.core.Releasable;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.SearchPhaseResult;
import org.elasticsearch.search.SearchShardTarget;
import org.elasticsearch.search.internal.AliasFilter;
import org.elasticsearch.search.internal.ShardSearchContextId;

public class SearchLocks implements Writeable, Releasable {
    /**
     * Keys compare all four SearchLockShard fields, so the same shard seen under two different
     * node ids gives two entries.
     */
    private final ObjectObjectHashMap<SearchLockShard, ShardSearchContextId> locks;
    private boolean released = false;

    public SearchLocks(int nbLocks) {
        this.locks = new ObjectObjectHashMap<>(nbLocks);
    }

    public SearchLocks(List<CreateLockResponse.CreateLockShardResponse> shardResponses) {
        this.locks = new ObjectObjectHashMap<>(shardResponses.size());
        for (final CreateLockResponse.CreateLockShardResponse shardResponse : shardResponses) {
            this.locks.put(shardResponse.getSearchLockShard(), shardResponse.getContextId());
        }
    }

    /**
     * Reads a count, then that many key and context id pairs, then the released flag, mirroring
     * writeTo.
     */
    public SearchLocks(StreamInput input) throws IOException {
        final int size = input.readVInt();
        this.locks = new ObjectObjectHashMap<>(size);
        for (int i = 0; i < size; i++) {
            locks.put(new SearchLockShard(input), new ShardSearchContextId(input));
        }
        this.released = input.readBoolean();
    }

    public boolean isReleased() {
        return released;
    }

    public void markReleased() {
        this.released = true;
    }

    /**
     * Counts matches first so the copy is allocated at its exact size; when every entry matches,
     * an empty map included, this same instance is returned and shares its state with the caller.
     * For example, 3 locks with 2 on n1 yield a new map of 2, whose released flag starts false.
     */
    public SearchLocks filterByNode(String nodeId) {
        int nodeContexts = 0;
        for (ObjectCursor<SearchLockShard> shard: this.locks.keys()) {
            if (Objects.equals(shard.value.getNodeId(), nodeId)) {
                nodeContexts++;
            }
        }
        if (nodeContexts == size()) {
            return this;
        }
        final SearchLocks filteredLocks = new SearchLocks(nodeContexts);
        for (ObjectObjectCursor<SearchLockShard, ShardSearchContextId> entry: this.locks) {
            if (Objects.equals(entry.key.getNodeId(), nodeId)) {
                filteredLocks.locks.put(entry.key, entry.value);
            }
        }
        return filteredLocks;
    }

    @VisibleForTesting
    public SearchLocks filterByIndices(String... indices) {
        // Matches on index name, not UUID; otherwise it works like filterByNode, returning this
        // when every entry matches.
        final Set<String> indicesList = Arrays.stream(indices).collect(Collectors.toSet());
        int indicesContexts = 0;
        for (ObjectCursor<SearchLockShard> shard: this.locks.keys()) {
            if (indicesList.contains(shard.value.indexName)) {
                indicesContexts++;
            }
        }
        if (indicesContexts == size()) {
            return this;
        }
        final SearchLocks filteredLocks = new SearchLocks(indicesContexts);
        for (ObjectObjectCursor<SearchLockShard, ShardSearchContextId> entry: this.locks) {
            if (indicesList.contains(entry.key.indexName)) {
                filteredLocks.locks.put(entry.key, entry.value);
            }
        }
        return filteredLocks;
    }

    /**
     * Entries from other overwrite entries here that have an equal shard key; the released flag is
     * left unchanged.
     */
    public void addAll(SearchLocks other) {
        this.locks.putAll(other.locks);
    }

    public Iterable<ObjectObjectCursor<SearchLockShard, ShardSearchContextId>> getEntries() {
        // The Iterable hands back this one iterator every time, so the result can be traversed
        // only once.
        Iterator<ObjectObjectCursor<SearchLockShard, ShardSearchContextId>> entries = locks.iterator();
        return () -> entries;
    }

    public int size() {
        return locks.size();
    }

    public boolean isEmpty() {
        return locks.isEmpty();
    }

    public List<SearchLockShard> getShardKeys() {
        List<SearchLockShard> keys = new ArrayList<>(locks.size());
        for (final ObjectCursor<SearchLockShard> key : locks.keys()) {
            keys.add(key.value);
        }
        return Collections.unmodifiableList(keys);
    }

    public String[] indices() {
        // Index names are deduplicated in a HashSet, so the order of the array is unspecified.
        Set<String> indices = new HashSet<>(locks.size());
        for (final ObjectCursor<SearchLockShard> key : locks.keys()) {
            indices.add(key.value.indexName);
        }
        return indices.toArray(new String[0]);
    }

    public String[] getNodeIds() {
        // The comparator puts null node ids first, since a TreeSet with natural ordering alone
        // would throw on null; for example, {n2, null, n1} gives [null, n1, n2].
        Set<String> nodeIds = new TreeSet<>(Comparator.nullsFirst(Comparator.naturalOrder()));
        for (final ObjectCursor<SearchLockShard> key : locks.keys()) {
            nodeIds.add(key.value.nodeId);
        }
        return nodeIds.toArray(new String[0]);
    }

    /**
     * Lookup builds a full key, so nodeId must match the stored one, null included; indexOf
     * returns a negative slot when the key is absent, and that case throws instead of returning
     * null.
     */
    public ShardSearchContextId getContextId(@Nullable String nodeId, ShardId sid) {
        SearchLockShard shard = new SearchLockShard(nodeId, sid);
        int index = locks.indexOf(shard);
        if (index < 0) {
            throw new IllegalArgumentException("No context id found for shard " + shard);
        }
        return locks.indexGet(index);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeVInt(locks.size());
        for (ObjectObjectCursor<SearchLockShard, ShardSearchContextId> entry : locks) {
            entry.key.writeTo(out);
            entry.value.writeTo(out);
        }
        out.writeBoolean(released);
    }

    /**
     * Clears the map and frees its buffers; this does not set the released flag, which only
     * markReleased or the stream constructor change.
     */
    @Override
    public void close() {
        this.locks.release();
    }

    @Override
    public String toString() {
        return "SearchLocks{" +
                "contextIds=" + locks +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchLocks that = (SearchLocks) o;
        return locks.equals(that.locks);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locks);
    }

    /**
     * Identifies a shard holding a search lock.
     *
     * Note: nodeId is nullable.
     */
    public static class SearchLockShard implements Writeable {
        private final String nodeId;
        private final String indexUuid;
        private final String indexName;
        private final int shardId;

        public SearchLockShard(@Nullable String nodeId, ShardId sid) {
            this.nodeId = nodeId;
            this.indexUuid = sid.getIndex().getUUID();
            this.indexName = sid.getIndexName();
            this.shardId = sid.id();
        }

        public SearchLockShard(SearchShardTarget searchShardTarget) {
            this.nodeId = searchShardTarget.getNodeId();
            this.indexUuid = searchShardTarget.getShardId().getIndex().getUUID();
            this.indexName = searchShardTarget.getShardId().getIndex().getName();
            this.shardId = searchShardTarget.getShardId().id();
        }

        /**
         * nodeId is optional on the wire while the other three fields are required, read in the
         * same order as writeTo.
         */
        public SearchLockShard(StreamInput in) throws IOException {
            this.nodeId = in.readOptionalString();
            this.indexUuid = in.readString();
            this.indexName = in.readString();
            this.shardId = in.readVInt();
        }

        public String getNodeId() {
            return nodeId;
        }

        public String getIndexUuid() {
            return indexUuid;
        }

        public String getIndexName() {
            return indexName;
        }

        public Index toIndex() {
            return new Index(indexName, indexUuid);
        }

        public int getShardId() {
            return shardId;
        }

        public ShardId toShardId() {
            return new ShardId(indexName, indexUuid, shardId);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SearchLockShard that = (SearchLockShard) o;
            // All four fields take part, so two keys that share a UUID but differ in index name
            // are distinct.
            return shardId == that.shardId && Objects.equals(nodeId, that.nodeId) && Objects.equals(indexUuid, that.indexUuid) && Objects.equals(indexName, that.indexName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(nodeId, indexUuid, indexName, shardId);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeOptionalString(nodeId);
            out.writeString(indexUuid);
            out.writeString(indexName);
            out.writeVInt(shardId);
        }

        @Override
        public String toString() {
            // Prints, for example, [n1][logs][0], or [_na_][logs][0] when nodeId is null.
            String shardToString = String.format("[%s][%s]", indexName, shardId);
            return (this.nodeId == null) ? "[_na_]" + shardToString : String.format("[%s]%s", this.nodeId, shardToString);
        }
    }

    /**
     * Builds the SearchLocks object from a context ID
     *
     * Contains only the shards for the provided index and is already released.
     */
    public static SearchLocks forIndex(final String index, final SearchContextId searchContextId) {
        // Sized for every shard in the context id even though only shards of the given index are
        // kept; entries of other indices are skipped by name.
        final SearchLocks searchLocks = new SearchLocks(searchContextId.shards().size());
        for (final Map.Entry<ShardId, SearchContextIdForNode> entry : searchContextId.shards().entrySet()) {
            if (entry.getKey().getIndexName().equals(index)) {
                SearchLockShard shard = new SearchLockShard(entry.getValue().getNode(), entry.getKey());
                searchLocks.locks.put(shard, entry.getValue().getSearchContextId());
            }
        }
        searchLocks.markReleased();
        return searchLocks;
    }

    /**
     * Builds the SearchLocks object from a context ID
     *
     * Contains all the shards in the provided context ID and is already released.
     */
    public static SearchLocks fromContextId(final SearchContextId searchContextId) {
        final SearchLocks searchLocks = new SearchLocks(searchContextId.shards().size());
        for (final Map.Entry<ShardId, SearchContextIdForNode> entry : searchContextId.shards().entrySet()) {
            SearchLockShard shard = new SearchLockShard(entry.getValue().getNode(), entry.getKey());
            searchLocks.locks.put(shard, entry.getValue().getSearchContextId());
        }
        searchLocks.markReleased();
        return searchLocks;
    }

    public String encodeToString() {
        // Each entry becomes a minimal phase result carrying its shard target and context id,
        // which is the shape SearchContextId.encode accepts.
        final List<SearchPhaseResult> searchPhaseResults = StreamSupport.stream(locks.spliterator(), false)
                .map(e -> new SearchLockPhaseResult(e.key, e.value)).collect(Collectors.toList());
        // distinct is needed because Collectors.toMap throws IllegalStateException on duplicate
        // keys, and all shards of one index share a UUID; for example, shards 0 and 1 of one index
        // give one map entry with an empty alias filter.
        final Map<String, AliasFilter> aliasFilters = StreamSupport.stream(locks.spliterator(), false)
                .map(e -> e.key.getIndexUuid()).distinct()
                .collect(Collectors.toMap(e -> e, e -> AliasFilter.EMPTY));
        // The encoding uses the current transport version, so the string is written in this node's
        // own wire format.
        return SearchContextId.encode(searchPhaseResults, aliasFilters, TransportVersion.current());
    }

    // Minimal phase result carrying a shard target and its context id, used for encoding
    private static class SearchLockPhaseResult extends SearchPhaseResult {
        SearchLockPhaseResult(SearchLockShard shard, ShardSearchContextId contextId) {
            // contextId is a protected field of SearchPhaseResult set directly here, and the shard
            // target gets a null cluster alias.
            this.contextId = contextId;
            this.setSearchShardTarget(new SearchShardTarget(shard.getNodeId(), shard.toShardId(), null));
        }
    }
}
