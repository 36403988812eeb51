/*
 * Declares bulk replacement and reading of the whole query-to-shard-cache map, plus per-query put
 * and get.
 */
package org.elasticsearch.action.search;

import java.util.Map;

import io.siren.federate.core.index.ShardCache;
import org.apache.lucene.search.Query;

/**
 * Stores a shard cache for each query.
 */
public interface ShardCacheStore {
    void setShardCaches(Map<Query, ShardCache> shardCaches);
    Map<Query, ShardCache> getShardCaches();

    void putShardCache(Query query, ShardCache shardCache);
    ShardCache getShardCache(Query query);
}
