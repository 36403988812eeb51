package io.siren.federate.core.action.search.lock;

import java.util.List;

import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.test.ESTestCase;

public class SearchLockTests extends ESTestCase {

    private static final ShardId SHARD_A0 = new ShardId(new Index("a", "a-uuid"), 0);
    private static final ShardId SHARD_A1 = new ShardId(new Index("a", "a-uuid"), 1);
    private static final ShardId SHARD_B0 = new ShardId(new Index("b", "b-uuid"), 0);

    private static SearchLock lock() {
        return new SearchLock(List.of(
                new CreateSearchLockResponse.CreateSearchLockShardResponse("n1", SHARD_A0, new ShardSearchContextId("s1", 1)),
                new CreateSearchLockResponse.CreateSearchLockShardResponse("n2", SHARD_A1, new ShardSearchContextId("s2", 2)),
                new CreateSearchLockResponse.CreateSearchLockShardResponse("n1", SHARD_B0, new ShardSearchContextId("s1", 3))));
    }

    public void testRetargetToNodeKeepsOnlyTheContextsHeldByTheNode() {
        SearchLock lock = lock();
        SearchLock forNode = lock.retargetToNode("n1");
        assertEquals(2, forNode.size());
        assertArrayEquals(new String[] { "n1" }, forNode.getNodeIds());
        assertEquals(new ShardSearchContextId("s1", 3), forNode.contextIdFor("n1", SHARD_B0));
        assertNull(forNode.contextIdFor("n2", SHARD_A1));
        assertEquals(3, lock.size());
    }

    public void testStreamRoundTripKeepsContextsAndIndices() throws Exception {
        SearchLock lock = lock();
        BytesStreamOutput out = new BytesStreamOutput();
        lock.writeTo(out);
        SearchLock read = new SearchLock(out.bytes().streamInput());
        assertEquals(3, read.size());
        assertEquals(new ShardSearchContextId("s2", 2), read.contextIdFor("n2", SHARD_A1));
        assertArrayEquals(new String[] { "a", "b" }, read.indices());
    }

    public void testClosedLockStillNamesItsIndices() {
        SearchLock lock = lock();
        SearchLock merged = new SearchLock(0);
        merged.merge(lock);
        merged.close();
        assertTrue(merged.isEmpty());
        assertArrayEquals(new String[] { "a", "b" }, merged.indices());
        assertEquals(3, lock.size());
    }
}
