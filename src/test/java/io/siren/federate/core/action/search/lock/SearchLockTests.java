/*
 * Tests a SearchLock built from three shard contexts: node n1 holds s1/1 on a[0] and s1/3 on b[0],
 * and node n2 holds s2/2 on a[1]. The tests narrow the lock to one node, stream it and read it
 * back, and merge it into an empty lock that is then closed. They also run the node-level release
 * of both release transport actions against a mocked SearchService whose state is injected by
 * reflection.
 */
package io.siren.federate.core.action.search.lock;

import io.siren.federate.core.support.ReflectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.node.DiscoveryNodeUtils;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.index.Index;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.search.internal.ReaderContext;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.test.ESTestCase;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class SearchLockTests extends ESTestCase {

    /**
     * Index "a" has two shards and index "b" has one, so node n1 holds contexts in both indices
     * while n2 holds one in "a" only.
     */
    private static final ShardId SHARD_A0 = new ShardId(new Index("a", "a-uuid"), 0);
    private static final ShardId SHARD_A1 = new ShardId(new Index("a", "a-uuid"), 1);
    private static final ShardId SHARD_B0 = new ShardId(new Index("b", "b-uuid"), 0);

    /**
     * Each call builds a new lock, so the two actions in releaseOnNodeN1 and the merge test never
     * share an instance.
     */
    private static SearchLock lock() {
        return new SearchLock(List.of(
                new CreateSearchLockResponse.CreateSearchLockShardResponse("n1", SHARD_A0, new ShardSearchContextId("s1", 1)),
                new CreateSearchLockResponse.CreateSearchLockShardResponse("n2", SHARD_A1, new ShardSearchContextId("s2", 2)),
                new CreateSearchLockResponse.CreateSearchLockShardResponse("n1", SHARD_B0, new ShardSearchContextId("s1", 3))));
    }

    public void testRetargetToNodeKeepsOnlyTheContextsHeldByTheNode() {
        SearchLock lock = lock();
        // Retargeting to n1 keeps its two entries (a[0] and b[0]) and drops n2's, so looking up n2
        // gives null; the source lock still has all three afterwards.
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
        // The lock is read back from exactly the bytes writeTo produced; the indices come out as
        // "a" then "b", once each, although there are three shards.
        SearchLock read = new SearchLock(out.bytes().streamInput());
        assertEquals(3, read.size());
        assertEquals(new ShardSearchContextId("s2", 2), read.contextIdFor("n2", SHARD_A1));
        assertArrayEquals(new String[] { "a", "b" }, read.indices());
    }

    public void testClosedLockStillNamesItsIndices() {
        SearchLock lock = lock();
        SearchLock merged = new SearchLock(0);
        merged.merge(lock);
        // Closing empties the merged lock but it still names both indices, and merging left the
        // source lock with its three contexts.
        merged.close();
        assertTrue(merged.isEmpty());
        assertArrayEquals(new String[] { "a", "b" }, merged.indices());
        assertEquals(3, lock.size());
    }

    public void testReleaseOnANodeFreesOnlyTheContextsThatNodeHolds() {
        // With both of n1's contexts (ids 1 and 3) active, each action counts 2 shards, both
        // freed; n2's context is not counted at all.
        for (ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse released : releaseOnNodeN1(1L, 3L)) {
            assertEquals(2, released.getTotalShards());
            assertEquals(2, released.getSuccessfulShards());
            assertEquals(0, released.getFailedShards());
        }
    }

    public void testReleaseCountsAContextAlreadyGoneAsFailedAndFreesTheOthers() {
        // Only id 1 is active, so of n1's two contexts one is freed and s1/3 is counted as failed.
        for (ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse released : releaseOnNodeN1(1L)) {
            assertEquals(2, released.getTotalShards());
            assertEquals(1, released.getSuccessfulShards());
            assertEquals(1, released.getFailedShards());
        }
    }

    /**
     * Releases lock() on node n1, whose search service (session s1) holds the given context ids, through both
     * release actions. Node n1 holds the contexts s1/1 and s1/3 of the lock; s2/2 is held by n2.
     */
    private static List<ReleaseSearchLockResponse.ReleaseSearchLockNodeResponse> releaseOnNodeN1(Long... activeIds) {
        // The mock has no real state, so the session id and the map of active readers are written
        // straight into its fields.
        SearchService searchService = mock(SearchService.class);
        Map<Long, ReaderContext> activeReaders = new HashMap<>();
        for (Long id : activeIds) {
            activeReaders.put(id, mock(ReaderContext.class));
        }
        // Session s1 matches the session of both contexts n1 holds in lock().
        ReflectionUtils.putObjectVolatile(ReflectionUtils.getField(SearchService.class, "sessionId"), searchService, "s1");
        ReflectionUtils.putObjectVolatile(ReflectionUtils.getField(SearchService.class, "activeReaders"), searchService, activeReaders);
        // Freeing answers true for any context in session s1, s1/3 included, so in the second test
        // the failure of s1/3 comes from id 3 being missing from the active readers map, not from
        // this answer.
        when(searchService.freeReaderContext(any())).thenAnswer(i -> ((ShardSearchContextId) i.getArgument(0)).getSessionId().equals("s1"));
        ThreadPool threadPool = mock(ThreadPool.class);
        // Both action constructors take this thread pool; nodeOperation is called directly below,
        // on the test thread.
        when(threadPool.executor(ThreadPool.Names.MANAGEMENT)).thenReturn(mock(ExecutorService.class));
        ClusterService clusterService = mock(ClusterService.class);
        // The local node is n1, which is why each release counts n1's two contexts and leaves out
        // n2's.
        when(clusterService.localNode()).thenReturn(DiscoveryNodeUtils.create("n1"));
        ActionFilters filters = new ActionFilters(Set.of());
        // Both release actions get the same mocks and their own copy of lock(), and the caller
        // asserts the same counts for each; null is passed as the second argument of
        // nodeOperation.
        return List.of(
                new ReleaseSearchLockTransportAction(threadPool, clusterService, mock(TransportService.class), searchService, filters)
                        .nodeOperation(new ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest(lock()), null),
                new TransportReleaseSearchLockAction(threadPool, clusterService, mock(TransportService.class), searchService, filters)
                        .nodeOperation(new ReleaseSearchLockRequest.ReleaseSearchLockNodeRequest(lock()), null));
    }
}
