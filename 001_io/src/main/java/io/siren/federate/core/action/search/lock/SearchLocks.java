/*
 * Holds a set of search locks, each mapping a shard on a given node to the search context id
 * opened there, keyed by node, index UUID, index name and shard number. Instances are built from
 * shard responses, from a decoded search context id or from a stream. They can be narrowed to one
 * node or a set of indices, merged, queried per shard and written back to a stream. A sealed flag
 * travels with the locks over the wire, but no method here changes its behaviour because of it.
 * encode turns the locks back into a search context id string, and close releases the backing map.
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

import org.elasticsearch.Version;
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
     * Backing HPPC map from shard key to context id; because the key includes the node id, the
     * same shard held on two nodes gives two entries.
     */
    private final ObjectObjectHashMap<ShardKey,ShardSearchContextId> contextIds;
    /**
     * Set by seal or read from the stream; copies made by forNode and forIndices start unsealed
     * unless those methods return this.
     */
    private boolean sealed = false;

    public SearchLocks(int nbLocks) {
        this.contextIds = new ObjectObjectHashMap<>(nbLocks);
    }

    /**
     * A later entry with an equal shard key overwrites an earlier one, so size can be smaller than
     * the list.
     */
    public SearchLocks(List<SearchLockShardResponse.ShardContextIdEntry> shardResponses) {
        this.contextIds = new ObjectObjectHashMap<>(shardResponses.size());
        for (SearchLockShardResponse.ShardContextIdEntry shardResponse : shardResponses) {
            contextIds.put(shardResponse.getShardKey(), shardResponse.getContextId());
        }
    }

    /**
     * Reads the layout written by writeTo: a count, then that many key and context id pairs, then
     * the sealed flag.
     */
    public SearchLocks(StreamInput input) throws IOException {
        int size = input.readVInt();
        this.contextIds = new ObjectObjectHashMap<>(size);
        for (int i = 0; i < size; i++) {
            contextIds.put(new ShardKey(input), new ShardSearchContextId(input));
        }
        this.sealed = input.readBoolean();
    }

    public boolean isSealed() {
        return sealed;
    }

    public void seal() {
        sealed = true;
    }

    /**
     * @return a new {@link SearchLocks} with the locks for the given node.
     * If the locks are already filtered for that node, this method will return `this`.
     */
    public SearchLocks forNode(String nodeId) {
        // Counts matches first so the copy can be sized exactly, and so that no copy is made when
        // every lock already belongs to the node; an empty instance also returns itself, since 0
        // equals 0.
        int nodeContexts = 0;
        for (ObjectCursor<ShardKey> shard : contextIds.keys()) {
            if (Objects.equals(shard.value.getNodeId(), nodeId)) {
                nodeContexts++;
            }
        }
        if (nodeContexts == size()) {
            return this;
        }
        // For example, three locks with two on node n1 give a new instance holding those two; a
        // null node id matches only keys whose node id is null.
        SearchLocks filteredLocks = new SearchLocks(nodeContexts);
        for (final var entry : contextIds) {
            if (Objects.equals(entry.key.getNodeId(), nodeId)) {
                filteredLocks.contextIds.put(entry.key, entry.value);
            }
        }
        return filteredLocks;
    }

    @VisibleForTesting
    public SearchLocks forIndices(String... indices) {
        // Same pattern as forNode but keyed on index name; duplicate names in the argument
        // collapse in the set.
        Set<String> indicesList = Arrays.stream(indices).collect(Collectors.toSet());
        int indicesContexts = 0;
        for (ObjectCursor<ShardKey> shard : contextIds.keys()) {
            if (indicesList.contains(shard.value.indexName)) {
                indicesContexts++;
            }
        }
        if (indicesContexts == size()) {
            return this;
        }
        SearchLocks filteredLocks = new SearchLocks(indicesContexts);
        for (final var entry : contextIds) {
            if (indicesList.contains(entry.key.indexName)) {
                filteredLocks.contextIds.put(entry.key, entry.value);
            }
        }
        return filteredLocks;
    }

    /**
     * Merges two locks into a single one
     */
    public void merge(SearchLocks other) {
        // Entries of other replace entries here that have an equal shard key; the sealed flag of
        // neither instance is changed.
        this.contextIds.putAll(other.contextIds);
    }

    public Iterable<ObjectObjectCursor<ShardKey,ShardSearchContextId>> cursors() {
        // return unmodifiable view onto contextIds
        final Iterator<ObjectObjectCursor<ShardKey,ShardSearchContextId>> entries = this.contextIds.iterator();
        // The wrapper exposes only hasNext and next, so the default Iterator.remove throws
        // UnsupportedOperationException.
        return () -> new Iterator<>() {
            @Override
            public boolean hasNext() {
                return entries.hasNext();
            }

            @Override
            public ObjectObjectCursor<ShardKey,ShardSearchContextId> next() {
                return entries.next();
            }
        };
    }

    public int size() {
        return contextIds.size();
    }

    public boolean isEmpty() {
        return contextIds.isEmpty();
    }

    public List<ShardKey> keys() {
        List<ShardKey> keys = new ArrayList<>(contextIds.size());
        for (ObjectCursor<ShardKey> key : contextIds.keys()) {
            keys.add(key.value);
        }
        return Collections.unmodifiableList(keys);
    }

    public String[] indices() {
        Set<String> indices = new HashSet<>(contextIds.size());
        for (ObjectCursor<ShardKey> key : contextIds.keys()) {
            indices.add(key.value.indexName);
        }
        // Distinct index names in no defined order, since a HashSet collects them.
        return indices.toArray(new String[0]);
    }

    public String[] nodeIds() {
        // The TreeSet sorts and deduplicates node ids, and nullsFirst lets keys without a node id
        // appear as a leading null instead of failing the comparison.
        Set<String> nodeIds = new TreeSet<>(Comparator.nullsFirst(Comparator.naturalOrder()));
        for (ObjectCursor<ShardKey> key : contextIds.keys()) {
            nodeIds.add(key.value.nodeId);
        }
        return nodeIds.toArray(new String[0]);
    }

    /**
     * The lookup key includes the node id, so a shard asked for under a different node, or under
     * null when it was stored with a node, is not found and triggers the exception below.
     */
    public ShardSearchContextId contextIdOf(@Nullable String nodeId, ShardId sid) { 
        final var shard = new ShardKey(nodeId, sid);
        // indexOf returns a negative value when the key is absent; indexGet then reads the found
        // slot without a second hash lookup.
        final int index = this.contextIds.indexOf(shard);
        if (index < 0) {
            throw new IllegalArgumentException("No context id found for shard " + shard);
        }
        return this.contextIds.indexGet(index);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeVInt(contextIds.size());
        for (Iterator<ObjectObjectCursor<ShardKey, ShardSearchContextId>> it = contextIds.iterator(); it.hasNext(); ) {
            var entry = it.next();
            entry.key.writeTo(out);
            entry.value.writeTo(out);
        }
        // The sealed flag goes last, matching the order in which the stream constructor reads it.
        out.writeBoolean(sealed);
    }

    @Override
    public void close() {
        // Empties the map and drops its internal buffers through HPPC's release, so the instance
        // holds no locks afterward.
        this.contextIds.release();
    }

    @Override
    public String toString() {
        return "SearchLocks{" +
                "contextIds=" + contextIds +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchLocks that = (SearchLocks) o;
        // Only the entries are compared; two instances that differ just in the sealed flag are
        // equal.
        return contextIds.equals(that.contextIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contextIds);
    }

    public static class ShardKey implements Writeable {
        private final String nodeId;
        private final String indexUuid;
        private final String indexName;
        private final int shardId;

        public ShardKey(@Nullable String nodeId, ShardId sid) {
            this.nodeId = nodeId;
            this.indexUuid = sid.getIndex().getUUID();
            this.indexName = sid.getIndexName();
            this.shardId = sid.id();
        }

        public ShardKey(SearchShardTarget searchShardTarget) {
            this.nodeId = searchShardTarget.getNodeId();
            this.indexUuid = searchShardTarget.getShardId().getIndex().getUUID();
            this.indexName = searchShardTarget.getShardId().getIndex().getName();
            this.shardId = searchShardTarget.getShardId().id();
        }

        public ShardKey(StreamInput in) throws IOException {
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
            ShardKey that = (ShardKey) o;
            // All four fields take part, so keys that differ only in node id are distinct.
            return shardId == that.shardId && Objects.equals(nodeId, that.nodeId) && Objects.equals(indexUuid, that.indexUuid) && Objects.equals(indexName, that.indexName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(nodeId, indexUuid, indexName, shardId);
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // The node id is optional on the wire because keys may lack one; the field order must
            // match the stream constructor.
            out.writeOptionalString(nodeId);
            out.writeString(indexUuid);
            out.writeString(indexName);
            out.writeVInt(shardId);
        }

        @Override
        public String toString() {
            // For example, index logs, shard 2 and node n1 give [n1][logs][2], and with no node
            // [_na_][logs][2].
            String shardToString = String.format("[%s][%s]", indexName, shardId);
            if (nodeId == null) {
                return "[_na_]" + shardToString;
            }
            return String.format("[%s]%s", nodeId, shardToString);
        }
    }

    public static SearchLocks ofIndex(String index, SearchContextId searchContextId) {
        // Sized for every shard in the context id, even though only the shards of the given index
        // are kept.
        SearchLocks searchLocks = new SearchLocks(searchContextId.shards().size());
        for (var entry : searchContextId.shards().entrySet()) {
            // Matching is on index name, not UUID.
            if (entry.getKey().getIndexName().equals(index)) {
                var shard = new ShardKey(entry.getValue().getNode(), entry.getKey());
                searchLocks.contextIds.put(shard, entry.getValue().getSearchContextId());
            }
        }
        // Locks built from a decoded search context id are sealed before being returned.
        searchLocks.seal();
        return searchLocks;
    }

    public static SearchLocks of(SearchContextId searchContextId) {
        SearchLocks searchLocks = new SearchLocks(searchContextId.shards().size());
        for (var entry : searchContextId.shards().entrySet()) {
            var shard = new ShardKey(entry.getValue().getNode(), entry.getKey());
            searchLocks.contextIds.put(shard, entry.getValue().getSearchContextId());
        }
        searchLocks.seal();
        return searchLocks;
    }

    public String encode() {
        // Each lock becomes a phase result carrying its context id and shard target, the form that
        // SearchContextId.encode consumes.
        List<SearchPhaseResult> searchPhaseResults = StreamSupport.stream(this.contextIds.spliterator(), false)
                .map(e -> new SearchLockPhaseResult(e.key, e.value))
                .collect(Collectors.toList());

        // One empty alias filter per index UUID; distinct is required because several shards share
        // an index and Collectors.toMap throws IllegalStateException on duplicate keys.
        Map<String, AliasFilter> aliasFilters = StreamSupport.stream(this.contextIds.spliterator(), false)
                .map(e -> e.key.getIndexUuid())
                .distinct()
                .collect(Collectors.toMap(e-> e, e-> AliasFilter.EMPTY));
        // Encoded with the running node's version.
        return SearchContextId.encode(searchPhaseResults, aliasFilters, Version.CURRENT);
    }

    private static class SearchLockPhaseResult extends SearchPhaseResult {
         SearchLockPhaseResult(ShardKey shard, ShardSearchContextId contextId) {
            this.contextId = contextId;
            // The third SearchShardTarget argument is the cluster alias, left null so the target
            // refers to the local cluster.
            setSearchShardTarget(new SearchShardTarget(shard.getNodeId(), shard.toShardId(), null));
        }
    }
}
