package io.siren.federate.core.index;

import io.siren.federate.core.action.search.query.cache.QueryRequest;

import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.cache.query.DisabledQueryCache;

/**
 * Stands in when query caching is off for an index. Nothing is ever stored, so entryPresent always
 * answers NO.
 */
public class DisabledSirenQueryCache extends DisabledQueryCache implements SirenQueryCache {

    public DisabledSirenQueryCache(IndexSettings indexSettings) {
        super(indexSettings);
    }

    @Override
    public CacheEntryPresent entryPresent(QueryRequest key, org.elasticsearch.search.c searchJoinService) {
        return CacheEntryPresent.NO;
    }
}
