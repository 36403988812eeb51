package io.siren.federate.core.index;

import io.siren.federate.core.action.search.cache.SearchCacheRequest;

import org.apache.lucene.search.QueryCachingPolicy;
import org.apache.lucene.search.Weight;

import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.search.SearchService;

/**
 * Stands in when query caching is off for an index. Nothing is ever stored, so checkCache always
 * answers NO.
 */
public class DisabledSirenQueryCache implements SirenQueryCache {

    public DisabledSirenQueryCache(IndexSettings indexSettings) {
    }

    @Override
    public Weight doCache(Weight weight, QueryCachingPolicy policy) {
        return weight;
    }

    @Override
    public CacheEntryPresent checkCache(SearchCacheRequest.ShardRequest request, SearchService searchService,
                                        ClusterService clusterService) {
        return CacheEntryPresent.NO;
    }
}
