/*
 * Creates and owns the optimizer's search caches according to node settings and runs them through
 * the component lifecycle. doStart picks the caching implementations, or no-op ones when the
 * enable setting is false. doStop empties both caches, and doClose runs cleanup on whichever were
 * created. Until doStart, both getters return an empty Optional.
 */
package io.siren.federate.core.planner.cache;

import java.util.Optional;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;

import io.siren.federate.core.planner.aqp.cache.ConfiguredSearchCache;
import io.siren.federate.core.planner.aqp.cache.DisabledLifecycleCache;
import io.siren.federate.core.planner.aqp.cache.api.LifecycleCache;
import io.siren.federate.core.planner.aqp.cache.api.SearchCache;

public class OptimizerCacheManager extends AbstractLifecycleComponent {

  private final ClusterService clusterService;
  private final Settings settings;

  public static final Setting<Boolean> CACHE_ENABLED_SETTING =
      Setting.boolSetting("federate.planner.optimizer.cache.enable", true, Setting.Property.NodeScope);

  /**
   * SearchResponseCache reads this value as minutes and refreshes entries that long after they
   * were written; the minimum is 1.
   */
  public static final Setting<Integer> REFRESH_INTERVAL_SETTING =
      Setting.intSetting("federate.planner.optimizer.cache.refresh_interval", 60, 1, Setting.Property.NodeScope);

  /**
   * Sets the upper bound on entries in SearchResponseCache, with a minimum of 1.
   */
  public static final Setting<Long> MAXIMUM_SIZE_SETTING =
      Setting.longSetting(
          "federate.planner.optimizer.cache.maximum_size", 100000L, 1, Setting.Property.NodeScope);

  /**
   * Null until doStart, which is why getSearchCache wraps it in an Optional.
   */
  private SearchCache searchCache;

  private LifecycleCache lifecycleCache;

  private final NamedWriteableRegistry namedWriteableRegistry;

  @Inject
  public OptimizerCacheManager(ClusterService clusterService, Settings settings, NamedWriteableRegistry namedWriteableRegistry) {
    this.clusterService = clusterService;
    this.settings = settings;
    this.namedWriteableRegistry = namedWriteableRegistry;
  }

  public String getNodeName() {
    return clusterService.getNodeName();
  }

  public Optional<SearchCache> getSearchCache() {
    return Optional.ofNullable(searchCache);
  }

  public Optional<LifecycleCache> getLifecycleCache() {
    return Optional.ofNullable(lifecycleCache);
  }

  @Override
  protected void doStart() {
    if (CACHE_ENABLED_SETTING.get(settings) == Boolean.TRUE) {
      this.searchCache = new SearchResponseCache(settings, namedWriteableRegistry);
      // Both caching implementations are built from the same settings and registry.
      this.lifecycleCache = new ConfiguredSearchCache(settings, namedWriteableRegistry);
    } else {
      // If the cache is disabled globally then use a NO-OP implementation instead.
      searchCache = new UncachedSearchCache();
      lifecycleCache = new DisabledLifecycleCache();
    }
  }

  @Override
  protected void doStop() {
    // Requires doStart to have run first, since both fields are dereferenced without a null check.
    searchCache.invalidateAll();
    lifecycleCache.invalidateAll();
  }

  @Override
  protected void doClose() {
    // The null checks cover a close without a prior start.
    if (searchCache != null) {
      searchCache.cleanUp();
    }
    if (lifecycleCache != null) {
      lifecycleCache.cleanUp();
    }
  }
}
