/*
 * Lucene query cache that can also answer, for a shard-level search cache request, whether an
 * entry exists, answering with one of three states.
 */
package io.siren.federate.core.index;

import io.siren.federate.core.action.search.cache.SearchCacheRequest;

import java.io.IOException;

import org.apache.lucene.search.QueryCache;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.search.SearchService;

public interface SirenQueryCache extends QueryCache {

    enum CacheEntryPresent {
        YES,
        NO,
        NO_SEGMENT
    }

    CacheEntryPresent checkCache(SearchCacheRequest.ShardRequest request, SearchService searchService, ClusterService clusterService)
            throws IOException;
}
