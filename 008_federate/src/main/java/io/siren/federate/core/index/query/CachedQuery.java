package io.siren.federate.core.index.query;

import org.apache.lucene.search.Query;

/**
 * The queries of the joins of a point in time whose results are held for the current shard
 * search, by cache id.
 */
public interface CachedQuery {

    /**
     * The query matching the cached result of the given id, or null when there is none.
     */
    Query getQuery(String cacheId);
}
