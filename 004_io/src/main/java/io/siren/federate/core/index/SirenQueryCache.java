package io.siren.federate.core.index;

import io.siren.federate.core.action.search.query.cache.QueryRequest;

import java.io.IOException;

import org.apache.lucene.search.QueryCache;

public interface SirenQueryCache extends QueryCache {

    /**
     * Answer of entryPresent. NO_SEGMENT is kept apart from NO so callers can tell the two cases
     * apart.
     */
    enum CacheEntryPresent {
        YES,
        NO,
        NO_SEGMENT
    }

    CacheEntryPresent entryPresent(QueryRequest key, org.elasticsearch.search.c searchJoinService) throws IOException;
}
