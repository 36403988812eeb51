/*
 * Node-level component that owns the plugin's single query cache and decides, per index, whether
 * searches use it or a disabled cache. It forwards closed shard stores to the cache so their
 * entries can be dropped, and closes the cache when the component closes. The same instance is
 * what the cache-clear interceptor obtains through getQueryCache.
 */
package io.siren.federate.core.index;

import java.io.Closeable;

import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.IOUtils;
import org.elasticsearch.index.IndexModule;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.shard.IndexEventListener;
import org.elasticsearch.index.shard.ShardId;

public class IndicesCacheService extends AbstractLifecycleComponent implements IndexEventListener {

    private final QueryCacheService queryCache;

    @Inject
    public IndicesCacheService(Settings settings) {
        this.queryCache = new QueryCacheService(settings);
    }

    public QueryCacheService getQueryCache() {
        return queryCache;
    }

    public SirenQueryCache queryCacheFor(IndexSettings indexSettings) {
        // Both Elasticsearch's own index query cache setting and the plugin's setting must be
        // true; otherwise each call builds a new disabled cache that stores nothing.
        if (indexSettings.getValue(IndexModule.INDEX_QUERY_CACHE_ENABLED_SETTING)
                && indexSettings.getValue(QueryCacheService.QUERY_CACHE_ENABLED_SETTING)) {
            return queryCache;
        }
        return new DisabledSirenQueryCache(indexSettings);
    }

    @Override
    public void onStoreClosed(ShardId shardId) {
        queryCache.onShardClosed(shardId);
    }

    @Override
    protected void doStart() {
        // nothing
    }

    @Override
    protected void doStop() {
        // nothing
    }

    @Override
    protected void doClose() {
        // Closing errors are swallowed, so shutdown continues even if the cache fails to close.
        IOUtils.closeWhileHandlingException(new Closeable[]{queryCache});
    }
}
