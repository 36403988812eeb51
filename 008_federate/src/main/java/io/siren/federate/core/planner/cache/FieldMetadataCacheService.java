/*
 * Owns the node's FieldCapabilitiesCache and ties it to the node lifecycle and to cluster state.
 * doStart creates the cache and registers for cluster state changes, and each change that deletes
 * indices invalidates their entries. doStop empties the cache, while doClose unregisters and
 * cleans up. Before doStart, getCache returns an empty Optional.
 */
package io.siren.federate.core.planner.cache;

import io.siren.federate.core.util.SettingUtils;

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

@ThreadSafe
public final class FieldMetadataCacheService extends AbstractLifecycleComponent
    implements ClusterStateListener {
    /**
     * volatile so that a cache created in doStart on one thread is visible to getCache callers and
     * to the thread running clusterChanged.
     */
    private volatile FieldCapabilitiesCache fieldCapsCache;

    private final Client client;
    private final ClusterService clusterService;
    private final Settings settings;
    private final ThreadPool threadPool;
    private final IndexNameExpressionResolver indexNameExpressionResolver;

    /**
     * Legacy key with a default of 100_000 entries and a minimum of 0.
     */
    @Deprecated
    public static final Setting<Long> LEGACY_MAXIMUM_SIZE_SETTING =
        Setting.longSetting(
            "siren.planner.field.metadata.cache.maximum_size",
            100_000,
            0L,
            Setting.Property.NodeScope,
            Setting.Property.Deprecated
        );

    /**
     * Built by SettingUtils.minLongSetting with the legacy setting attached;
     * FieldCapabilitiesCache reads it as its size bound.
     */
    public static final Setting<Long> MAXIMUM_SIZE_SETTING =
        SettingUtils.minLongSetting(
            "federate.planner.field.metadata.cache.maximum_size",
            LEGACY_MAXIMUM_SIZE_SETTING,
            0L,
            Setting.Property.NodeScope
        );

    @Inject
    public FieldMetadataCacheService(
        Client client,
        ClusterService clusterService,
        Settings settings,
        ThreadPool threadPool,
        IndexNameExpressionResolver indexNameExpressionResolver
    ) {
        this.client = client;
        this.clusterService = clusterService;
        this.settings = settings;
        this.threadPool = threadPool;
        this.indexNameExpressionResolver = indexNameExpressionResolver;
    }

    public Optional<FieldCapabilitiesCache> getCache() {
        return Optional.ofNullable(this.fieldCapsCache);
    }

    @Override
    protected void doStart() {
        // The cache is created before the listener is registered, so once clusterChanged can be
        // called it finds a cache.
        this.fieldCapsCache =
            new FieldCapabilitiesCache(
                this.client,
                this.settings,
                this.threadPool,
                this.clusterService,
                this.indexNameExpressionResolver
            );
        clusterService.addListener(this);
    }

    @Override
    protected void doStop() {
        // Assumes doStart has created the cache; entries are dropped, but the cache object stays
        // usable.
        this.fieldCapsCache.invalidateAll();
    }

    @Override
    protected void doClose() {
        clusterService.removeListener(this);
        // The null check covers closing a component that never started.
        if (this.fieldCapsCache != null) {
            this.fieldCapsCache.cleanUp();
        }
    }

    @Override
    public void clusterChanged(ClusterChangedEvent event) {
        // Only deletions trigger invalidation; the deleted indices are turned into names for
        // invalidateIndices.
        final List<Index> indices = event.indicesDeleted();
        if (indices.isEmpty() == false) {
            // a remove event has been received
            this.fieldCapsCache.invalidateIndices(
                    indices.stream().map(Index::getName).toArray(String[]::new)
                );
        }
    }

    public String nodeName() {
        return clusterService.getNodeName();
    }
}
