/*
 * Stores shard caches per query, with whole-map replacement and access plus single insertion and
 * lookup; FederateQueryShardContext implements it with a concurrent map.
 */
package org.elasticsearch.action.search;

import java.util.Map;

import org.apache.lucene.search.Query;

import io.siren.federate.core.index.ShardCache;

public interface ShardCacheRegistry {
    void setShardCaches(Map<Query, ShardCache> shardCaches);

    Map<Query, ShardCache> getShardCaches();

    void putShardCache(final Query query, final ShardCache shardCache);

    ShardCache getShardCache(final Query query);
}
