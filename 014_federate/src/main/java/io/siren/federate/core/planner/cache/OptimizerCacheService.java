/*
 * Lifecycle component that holds the settings for the optimizer's search-response cache and owns
 * the SearchResponseCache instance. Each setting takes its value from the new key and falls back
 * to a deprecated key when unset. The settings are dynamic, yet the cache reads them only in its
 * constructor, which runs from the node settings captured here at doStart. getResponseCache is
 * empty until start; doStop empties the cache and doClose runs its pending maintenance.
 */
package io.siren.federate.core.planner.cache;

import io.siren.federate.core.util.SettingFactory;

import java.util.Optional;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.settings.Settings;

public class OptimizerCacheService extends AbstractLifecycleComponent {

  private final ClusterService clusterService;
  private final Settings nodeSettings;

  @Deprecated
  public static final Setting<Boolean> legacyCacheEnabled =
      Setting.boolSetting(
          "siren.planner.volcano.cache.enable",
          true,
          Property.NodeScope,
          Property.Dynamic,
          Property.Deprecated);

  /**
   * When false, SearchResponseCache is built with a maximum size of 0, so responses are not kept
   * between searches.
   */
  public static final Setting<Boolean> cacheEnabled =
      Setting.boolSetting(
          "federate.planner.optimizer.cache.enable",
          legacyCacheEnabled,
          Property.NodeScope,
          Property.Dynamic);

  @Deprecated
  public static final Setting<Integer> legacyRefreshInterval =
      Setting.intSetting(
          "siren.planner.volcano.cache.refresh_interval",
          60,
          1,
          Property.NodeScope,
          Property.Dynamic,
          Property.Deprecated);

  /**
   * Measured in minutes, minimum 1; an entry older than this is reloaded in the background the
   * next time it is read.
   */
  public static final Setting<Integer> refreshInterval =
      Setting.intSetting(
          "federate.planner.optimizer.cache.refresh_interval",
          legacyRefreshInterval,
          1,
          Property.NodeScope,
          Property.Dynamic);

  @Deprecated
  public static final Setting<Long> legacyMaximumSize =
      Setting.longSetting(
          "siren.planner.volcano.cache.maximum_size",
          100000,
          1,
          Property.NodeScope,
          Property.Dynamic,
          Property.Deprecated);

  /**
   * Minimum 1, and applied only when the cache is enabled.
   */
  public static final Setting<Long> maximumSize =
      SettingFactory.longSetting(
          "federate.planner.optimizer.cache.maximum_size",
          legacyMaximumSize,
          1,
          Property.NodeScope,
          Property.Dynamic);

  private SearchResponseCache responseCache;
  private final NamedWriteableRegistry namedWriteableRegistry;

  @Inject
  public OptimizerCacheService(
      final ClusterService clusterService,
      final Settings settings,
      final NamedWriteableRegistry namedWriteableRegistry) {
    this.clusterService = clusterService;
    this.nodeSettings = settings;
    this.namedWriteableRegistry = namedWriteableRegistry;
  }

  public String nodeName() {
    return clusterService.getNodeName();
  }

  public Optional<SearchResponseCache> getResponseCache() {
    return Optional.ofNullable(responseCache);
  }

  @Override
  protected void doStart() {
    // A new cache is built on each start, so settings in force at that point fix its size and
    // refresh interval.
    this.responseCache = new SearchResponseCache(this.nodeSettings, namedWriteableRegistry);
  }

  @Override
  protected void doStop() {
    // Empties the cache but keeps the instance, which getResponseCache continues to return.
    responseCache.clear();
  }

  @SuppressWarnings("PMD.NullAssignment")
  @Override
  protected void doClose() {
    // Guarded because close can follow without start having created the cache.
    if (responseCache != null) {
      responseCache.cleanUp();
    }
  }
}
