package io.siren.federate.core.task.cache;

import io.siren.federate.core.index.PitContextCache;

import org.elasticsearch.search.internal.ReaderContext;

/**
 * Gives the point-in-time context cache of a reader context, created on first use and kept in
 * the reader context for as long as it lives.
 */
public final class PitCacheAccessor {

    private static final String PIT_CONTEXT_CACHE_KEY = "federatePitContextCache";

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
}
