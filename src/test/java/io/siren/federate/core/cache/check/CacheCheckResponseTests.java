package io.siren.federate.core.cache.check;

import io.siren.federate.core.cache.check.CacheCheckResponse.CacheCheckShardResponse;
import io.siren.federate.core.index.SirenQueryCache.CacheEntryPresent;

import java.util.List;

import org.elasticsearch.cluster.node.DiscoveryNodeUtils;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.test.ESTestCase;

/**
 * The answer that the planner's task pruning reads to skip a join side whose result every locked
 * shard already caches.
 */
public class CacheCheckResponseTests extends ESTestCase {

    private static boolean isCached(CacheEntryPresent... answers) {
        CacheCheckResponse response = new CacheCheckResponse(answers.length, answers.length, 0, 0, List.of());
        for (int i = 0; i < answers.length; i++) {
            response.addShardResponses(List.of(new CacheCheckShardResponse(DiscoveryNodeUtils.create("n"), new ShardId("i", "_na_", i),
                    answers[i])));
        }
        return response.isCached();
    }

    public void testEntryIsCachedOnlyWhenEveryShardWithSegmentsHasIt() {
        assertTrue(isCached(CacheEntryPresent.YES, CacheEntryPresent.NO_SEGMENT));
        assertFalse(isCached(CacheEntryPresent.YES, CacheEntryPresent.NO));
        // shards without any segment hold nothing that could be reused
        assertFalse(isCached(CacheEntryPresent.NO_SEGMENT, CacheEntryPresent.NO_SEGMENT));
    }
}
