package io.siren.federate.core.planner.cache;

import static java.util.Optional.ofNullable;
import static org.elasticsearch.common.settings.Setting.Property.NodeScope;
import static org.elasticsearch.common.settings.Setting.boolSetting;
import static org.elasticsearch.common.settings.Setting.intSetting;
import static org.elasticsearch.common.settings.Setting.longSetting;

import java.util.Optional;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.settings.Settings;

/**
 * The service manages cache lifecycle events.
 * It also provides the cache
 *
 */
public class CacheService extends AbstractLifecycleComponent {

    private final ClusterService clusterService;
    private final Settings settings;

    /**
     * These settings are dynamic, but the cache reads them once from node settings when doStart
     * builds it. Updated values apply only to a cache built afterwards.
     */
    public static final Setting<Boolean> CACHE_ENABLED = boolSetting("siren.planner.volcano.cache.enable", true, NodeScope, Property.Dynamic);
    /**
     * Value in minutes, minimum 1.
     */
    public static final Setting<Integer> REFRESH_INTERVAL = intSetting("siren.planner.volcano.cache.refresh_interval", 60, 1, NodeScope, Property.Dynamic);
    /**
     * Minimum 1 entry. Turning caching off goes through CACHE_ENABLED, which internally uses a
     * size of 0.
     */
    public static final Setting<Long> MAXIMUM_SIZE = longSetting("siren.planner.volcano.cache.maximum_size", 100000L, 1L, NodeScope, Property.Dynamic);

    private SearchResponseCache searchResponseCache;

    /** injected */
    private final NamedWriteableRegistry namedWriteableRegistry;

    @Inject
    public CacheService(final ClusterService clusterService, final Settings settings, NamedWriteableRegistry namedWriteableRegistry) {
        this.clusterService = clusterService;
        this.settings = settings;
        this.namedWriteableRegistry = namedWriteableRegistry;
    }

    public String getNodeName() {
        return clusterService.getNodeName();
    }

    /**
     * Provides the cache once the service has been started, an empty optional before.
     * If the cache is not enabled then the size of the cache is always zero, however it will provide statistics of usage.
     *
     * @return the cache
     */
    public Optional<SearchResponseCache> getCache() {
        // Empty until doStart has run.
        return ofNullable(searchResponseCache);
    }

    @Override
    protected void doStart() {
        searchResponseCache = new SearchResponseCache(settings, namedWriteableRegistry);
    }

    @Override
    protected void doStop() {
        searchResponseCache.invalidateAll();
    }

    @Override
    protected void doClose() {
        // The null check allows close without a prior start.
        if (searchResponseCache != null) {
            searchResponseCache.cleanUp();
        }
    }
}
