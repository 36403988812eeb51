/*
 * Owns the node's SearchResponseCache and ties it to the component lifecycle. The cache is built
 * on start from the settings given at construction, and stop or close drops its entries while
 * keeping the instance. The three settings control whether caching is on, how many minutes pass
 * before an entry is reloaded, and how many entries are kept.
 */
package io.siren.federate.core.planner.cache;

import java.util.Optional;

import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;

public class OptimizerStatsCacheService extends AbstractLifecycleComponent {
	public static final Setting<Boolean> ENABLED = Setting.boolSetting(
            "siren.planner.volcano.cache.enable",
            true,
            Setting.Property.NodeScope, Setting.Property.Dynamic);
	/**
	 * SearchResponseCache reads this as minutes, and the setting has a floor of one.
	 */
	public static final Setting<Integer> REFRESH_INTERVAL = Setting.intSetting(
            "siren.planner.volcano.cache.refresh_interval",
            60,
            1,
            Setting.Property.NodeScope, Setting.Property.Dynamic);
	public static final Setting<Long> MAXIMUM_SIZE = Setting.longSetting(
            "siren.planner.volcano.cache.maximum_size",
            100000L, // items
            1L,
            Setting.Property.NodeScope, Setting.Property.Dynamic);

    private SearchResponseCache searchResponseCache;
	private final Settings settings;
	private final NamedWriteableRegistry namedWriteableRegistry;

    @Inject
	public OptimizerStatsCacheService(Settings settings, NamedWriteableRegistry namedWriteableRegistry) {
		this.settings = settings;
		this.namedWriteableRegistry = namedWriteableRegistry;
	}

	/**
	 * Empty until doStart has run, so callers must handle the absence of a cache.
	 */
	public Optional<SearchResponseCache> getCache() {
        return Optional.ofNullable(searchResponseCache);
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
        searchResponseCache.invalidateAll();
    }
	
}
