/*
 * Owns the single IndexQueryCache of the node and decides, per index, whether that cache or a
 * disabled one serves queries. Shard entries are invalidated when the store of that shard closes,
 * and the cache is closed when the component closes.
 */
package io.siren.federate.core.index;

import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.IOUtils;
import org.elasticsearch.index.IndexModule;
import org.elasticsearch.index.IndexSettings;
import org.elasticsearch.index.shard.IndexEventListener;
import org.elasticsearch.index.shard.ShardId;

/**
 * Specialized query cache service adapter.
 */
public class IndicesCacheService extends AbstractLifecycleComponent implements IndexEventListener {

    private final IndexQueryCache cache;

    @Inject
    public IndicesCacheService(final Settings settings) {
        // One cache is created from the node settings and shared by every index that has caching
        // enabled.
        this.cache = new IndexQueryCache(settings);
    }

    public IndexQueryCache getCache() {
        return cache;
    }

    /**
     * Both the index query cache setting and the shard query cache setting must be enabled;
     * otherwise every lookup goes to a DisabledSirenQueryCache.
     */
    public SirenQueryCache getQueryCache(IndexSettings indexSettings) {
        if (indexSettings.getValue(IndexModule.INDEX_QUERY_CACHE_ENABLED_SETTING)
                && indexSettings.getValue(IndexQueryCache.SHARD_QUERY_CACHE_ENABLED)) {
            return cache;
        } else {
            // A new disabled cache is created on each call for an index with caching turned off.
            return new DisabledSirenQueryCache(indexSettings);
        }
    }

    public void onStoreClosed(ShardId shardId) {
         cache.invalidateShard(shardId);
    }

    @Override
    protected void doStart() {}

    @Override
    protected void doStop() {}

    @Override
    protected void doClose() {
        // Errors raised while closing the cache are suppressed so closing the component still
        // completes.
        IOUtils.closeWhileHandlingException(cache);
    }
}
