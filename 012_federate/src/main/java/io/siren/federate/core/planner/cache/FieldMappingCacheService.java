/*
 * Owns the field mapping cache for a node and ties it to the component lifecycle. doStart
 * registers for cluster state changes and builds the cache, and doClose unregisters and runs
 * pending cache maintenance. Between start and close, each cluster change that deletes indices
 * drops the cached mappings of those indices by name. Until doStart runs there is no cache, so
 * getCache returns an empty Optional.
 */
package io.siren.federate.core.planner.cache;

import java.util.List;
import java.util.Optional;

import javax.annotation.concurrent.ThreadSafe;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.ClusterChangedEvent;
import org.elasticsearch.cluster.ClusterStateListener;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.Index;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Lifecycle service around a {@link FieldMappingCache} that listens on cluster changes to invalidate the mappings of
 * deleted indices, it is meant to be created with Guice.
 */
@ThreadSafe
public final class FieldMappingCacheService extends AbstractLifecycleComponent implements ClusterStateListener {

    /**
     * Upper bound on cached entries, default 100000 and at least 0; it is Final, so it cannot be
     * changed on a running node.
     */
    public static final Setting<Long> MAXIMUM_SIZE = Setting.longSetting("siren.planner.field.mapping.cache.maximum_size", 100000L,
            0, Setting.Property.NodeScope, Setting.Property.Final);

    /**
     * Null until doStart, which assigns a new cache each time it runs.
     */
    private FieldMappingCache cache;
    private final Client client;
    private final ClusterService clusterService;
    private Settings settings;
    private ThreadPool threadPool;
    private IndexNameExpressionResolver indexNameExpressionResolver;
    
    @Inject
    public FieldMappingCacheService(final Client client, final ClusterService clusterService, final Settings settings, final ThreadPool threadPool,
                                    final IndexNameExpressionResolver indexNameExpressionResolver) {
        this.client = client;
        this.clusterService = clusterService;
        this.settings = settings;
        this.threadPool = threadPool;
        this.indexNameExpressionResolver = indexNameExpressionResolver;
    }

    public Optional<FieldMappingCache> getCache() {
        return Optional.ofNullable(cache);
    }
    
    public String getNodeName() {
        return clusterService.getNodeName();
    }

    @Override
    protected void doStart() {
        clusterService.addListener(this);
        this.cache = new FieldMappingCache(client, settings, threadPool, clusterService, indexNameExpressionResolver);
    }

    @Override
    protected void doStop() {
        this.cache.clear();
    }

    @Override
    protected void doClose() {
        clusterService.removeListener(this);
        // Guards against a close without a prior start, when the cache was never built.
        if (this.cache != null) {
            this.cache.cleanUp();
        }
    }

    
    @Override
    public void clusterChanged(ClusterChangedEvent event) {
        List<Index> indices = event.indicesDeleted();
        // Skips the scan over the cache when no index was deleted; otherwise the deleted Index
        // objects are reduced to their names, which is how cache keys hold the index.
        if (!indices.isEmpty()) {
            this.cache.invalidateIndices(indices.stream().map(Index::getName).toArray(String[]::new));
        }
    }
}
