package io.siren.federate.core.task.cache;

import io.siren.federate.core.index.PitContextCache;
import io.siren.federate.core.index.ShardCache;

import org.elasticsearch.search.internal.ReaderContext;

/**
 * Gives the point-in-time context cache of a reader context, created on first use and kept in
 * the reader context for as long as it lives.
 */
public final class PitCacheAccessor {

    private static final String PIT_CONTEXT_CACHE_KEY = "federatePitContextCache";
    private static final String SHARD_CACHE_KEY = "federateShardCache";

    private PitCacheAccessor() {
    }

    public static PitContextCache getPitContextCache(ReaderContext readerContext) {
        // The reader context keeps its entries in a plain map.
        synchronized (readerContext) {
            PitContextCache cache = readerContext.getFromContext(PIT_CONTEXT_CACHE_KEY);
            if (cache == null) {
                cache = new PitContextCache();
                readerContext.putInContext(PIT_CONTEXT_CACHE_KEY, cache);
            }
            return cache;
        }
    }

    /**
     * The results cached for the shard of the reader context, or null when none were cached.
     */
    public static ShardCache getShardCache(ReaderContext readerContext) {
        return readerContext.getFromContext(SHARD_CACHE_KEY);
    }
}
