package io.siren.federate.core.action.search.lock;

import com.carrotsearch.hppc.ObjectObjectHashMap;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.action.search.SearchContextIdForNode;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.core.Releasable;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.ShardSearchContextId;

/**
 * The reader contexts held open by a search lock: for every locked shard copy, the node that holds
 * it and the id of the reader context on that node. The shards of a lock are searched at the same
 * point in time until the lock is released.
 */
public class SearchLock implements Writeable, Releasable {

    private final ObjectObjectHashMap<LockedShard, ShardSearchContextId> readerContextIds;

    /**
     * Kept apart from the contexts, so the indices can still be named once the lock is closed.
     */
    private final Set<String> indices = new TreeSet<>();

    public SearchLock(int expectedSize) {
        this.readerContextIds = new ObjectObjectHashMap<>(expectedSize);
    }

    public SearchLock(Collection<CreateSearchLockResponse.CreateSearchLockShardResponse> shardResponses) {
        this(shardResponses.size());
        for (CreateSearchLockResponse.CreateSearchLockShardResponse shardResponse : shardResponses) {
            put(shardResponse.getNodeShard(), shardResponse.getContextId());
        }
    }

    public SearchLock(StreamInput in) throws IOException {
        this(0);
        int size = in.readVInt();
        for (int i = 0; i < size; i++) {
            put(new LockedShard(in), new ShardSearchContextId(in));
        }
    }

    /**
     * Builds the lock from the reader contexts that a point in time holds on every shard.
     */
    public static SearchLock fromSearchContextId(SearchContextId searchContextId) {
        Map<ShardId, SearchContextIdForNode> shards = searchContextId.shards();
        SearchLock searchLock = new SearchLock(shards.size());
        for (Map.Entry<ShardId, SearchContextIdForNode> entry : shards.entrySet()) {
            searchLock.put(new LockedShard(entry.getValue().getNode(), entry.getKey()), entry.getValue().getSearchContextId());
        }
        return searchLock;
    }

    /**
     * Builds the lock from the reader contexts that a point in time holds on the shards of the given
     * index only.
     */
    public static SearchLock fromSearchContext(String index, SearchContextId searchContextId) {
        SearchLock searchLock = new SearchLock(searchContextId.shards().size());
        for (Map.Entry<ShardId, SearchContextIdForNode> entry : searchContextId.shards().entrySet()) {
            if (entry.getKey().getIndexName().equals(index)) {
                searchLock.put(new LockedShard(entry.getValue().getNode(), entry.getKey()), entry.getValue().getSearchContextId());
            }
        }
        return searchLock;
    }

    private void put(LockedShard shard, ShardSearchContextId contextId) {
        readerContextIds.put(shard, contextId);
        indices.add(shard.getIndex());
    }

    /**
     * Adds the contexts of another lock to this one.
     */
    public void merge(SearchLock other) {
        for (ObjectObjectCursor<LockedShard, ShardSearchContextId> entry : other.readerContextIds) {
            put(entry.key, entry.value);
        }
        indices.addAll(other.indices);
    }

    public ObjectObjectHashMap<LockedShard, ShardSearchContextId> getReaderContextIds() {
        return readerContextIds;
    }

    /**
     * The reader context held on the given node for the given shard, or null if the lock holds none.
     */
    public ShardSearchContextId contextIdFor(String nodeId, ShardId shardId) {
        return readerContextIds.get(new LockedShard(nodeId, shardId));
    }

    public List<LockedShard> lockedShards() {
        List<LockedShard> shards = new ArrayList<>(readerContextIds.size());
        for (ObjectObjectCursor<LockedShard, ShardSearchContextId> entry : readerContextIds) {
            shards.add(entry.key);
        }
        return shards;
    }

    /**
     * The nodes holding at least one context of this lock, each once.
     */
    public String[] getNodeIds() {
        Set<String> nodeIds = new LinkedHashSet<>();
        for (ObjectObjectCursor<LockedShard, ShardSearchContextId> entry : readerContextIds) {
            nodeIds.add(entry.key.nodeId());
        }
        return nodeIds.toArray(new String[0]);
    }

    public String[] indices() {
        return indices.toArray(new String[0]);
    }

    /**
     * Returns a lock with only the contexts held by the given node, for the request sent to that
     * node.
     */
    public SearchLock retargetToNode(String nodeId) {
        SearchLock searchLock = new SearchLock(readerContextIds.size());
        for (ObjectObjectCursor<LockedShard, ShardSearchContextId> entry : readerContextIds) {
            if (entry.key.nodeId().equals(nodeId)) {
                searchLock.put(entry.key, entry.value);
            }
        }
        return searchLock;
    }

    public int size() {
        return readerContextIds.size();
    }

    public boolean isEmpty() {
        return readerContextIds.isEmpty();
    }

    /**
     * Drops the contexts held by this object. The reader contexts on the nodes are freed by the
     * release action, not here.
     */
    @Override
    public void close() {
        readerContextIds.clear();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeVInt(readerContextIds.size());
        for (ObjectObjectCursor<LockedShard, ShardSearchContextId> entry : readerContextIds) {
            entry.key.writeTo(out);
            entry.value.writeTo(out);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("SearchLock{indices=").append(indices).append(", contexts=[");
        boolean first = true;
        for (ObjectObjectCursor<LockedShard, ShardSearchContextId> entry : readerContextIds) {
            if (first == false) {
                builder.append(", ");
            }
            builder.append(entry.key).append('=').append(entry.value);
            first = false;
        }
        return builder.append("]}").toString();
    }

    /**
     * A shard copy, named by the node that holds it and its shard id.
     */
    public static final class LockedShard implements Writeable {

        private final String nodeId;
        private final ShardId shardId;

        public LockedShard(String nodeId, ShardId shardId) {
            this.nodeId = nodeId;
            this.shardId = shardId;
        }

        public LockedShard(StreamInput in) throws IOException {
            this.nodeId = in.readString();
            this.shardId = new ShardId(in);
        }

        public String nodeId() {
            return nodeId;
        }

        public ShardId shardId() {
            return shardId;
        }

        public int shardNumber() {
            return shardId.id();
        }

        public String getIndex() {
            return shardId.getIndexName();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeString(nodeId);
            shardId.writeTo(out);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            LockedShard that = (LockedShard) o;
            return nodeId.equals(that.nodeId) && shardId.equals(that.shardId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(nodeId, shardId);
        }

        @Override
        public String toString() {
            return shardId + "@" + nodeId;
        }
    }
}
