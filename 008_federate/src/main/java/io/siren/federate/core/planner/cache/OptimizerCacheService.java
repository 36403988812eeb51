/*
 * Holds the node's SearchResponseCache together with its settings. doStart creates the cache from
 * node settings, doStop empties it and doClose cleans it up, and getCache stays empty until start.
 * The settings control whether caching is on, after how many minutes an entry is refreshed and how
 * many entries are kept; each new key falls back to its deprecated legacy key when unset.
 */
package io.siren.federate.core.planner.cache;

import io.siren.federate.core.util.SettingUtils;

import java.util.Optional;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;

public class OptimizerCacheService extends AbstractLifecycleComponent {
    private final ClusterService clusterService;
    private final Settings settings;

    @Deprecated
    public static final Setting<Boolean> LEGACY_ENABLE_SETTING =
        Setting.boolSetting(
            "siren.planner.volcano.cache.enable",
            true,
            Setting.Property.NodeScope,
            Setting.Property.Deprecated
        );

    /**
     * When the new key is absent, the value of LEGACY_ENABLE_SETTING is used, which defaults to
     * true.
     */
    public static final Setting<Boolean> ENABLE_SETTING =
        Setting.boolSetting(
            "federate.planner.optimizer.cache.enable",
            LEGACY_ENABLE_SETTING,
            Setting.Property.NodeScope
        );

    @Deprecated
    public static final Setting<Integer> LEGACY_REFRESH_INTERVAL_SETTING =
        Setting.intSetting(
            "siren.planner.volcano.cache.refresh_interval",
            60,
            1,
            Setting.Property.NodeScope,
            Setting.Property.Deprecated
        );

    /**
     * In minutes; falls back to the legacy key, which defaults to 60, and the minimum of 1 keeps
     * the interval at a minute or more.
     */
    public static final Setting<Integer> REFRESH_INTERVAL_SETTING =
        Setting.intSetting(
            "federate.planner.optimizer.cache.refresh_interval",
            LEGACY_REFRESH_INTERVAL_SETTING,
            1,
            Setting.Property.NodeScope
        );

    @Deprecated
    public static final Setting<Long> LEGACY_MAXIMUM_SIZE_SETTING =
        Setting.longSetting(
            "siren.planner.volcano.cache.maximum_size",
            100_000,
            1,
            Setting.Property.NodeScope,
            Setting.Property.Deprecated
        );

    /**
     * Minimum 1, unlike the field metadata bound of 0; SearchResponseCache ignores this value and
     * uses 0 when caching is disabled.
     */
    public static final Setting<Long> MAXIMUM_SIZE_SETTING =
        SettingUtils.minLongSetting(
            "federate.planner.optimizer.cache.maximum_size",
            LEGACY_MAXIMUM_SIZE_SETTING,
            1L,
            Setting.Property.NodeScope
        );

    /**
     * Assigned in doStart and read through getCache; it is null before start.
     */
    private SearchResponseCache searchResponseCache;
    private final NamedWriteableRegistry namedWriteableRegistry;

    @Inject
    public OptimizerCacheService(
        ClusterService clusterService,
        Settings settings,
        NamedWriteableRegistry namedWriteableRegistry
    ) {
        this.clusterService = clusterService;
        this.settings = settings;
        this.namedWriteableRegistry = namedWriteableRegistry;
    }

    public String nodeName() {
        return clusterService.getNodeName();
    }

    public Optional<SearchResponseCache> getCache() {
        return Optional.ofNullable(this.searchResponseCache);
    }

    @Override
    protected void doStart() {
        this.searchResponseCache =
            new SearchResponseCache(this.settings, this.namedWriteableRegistry);
    }

    @Override
    protected void doStop() {
        // Assumes doStart has run; invalidation fires the cache's removal listener, which releases
        // the cache's reference on each response.
        this.searchResponseCache.invalidateAll();
    }

    @Override
    protected void doClose() {
        // Null when the component is closed without having been started.
        if (this.searchResponseCache != null) {
            this.searchResponseCache.cleanUp();
        }
    }
}
