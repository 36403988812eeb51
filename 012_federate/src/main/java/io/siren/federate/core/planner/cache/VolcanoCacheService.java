/*
 * Holds the node's search response cache and builds it when the component starts, from the
 * settings injected at construction. The three settings declared here decide whether the cache
 * keeps entries, how many minutes pass before an entry is refreshed, and how many entries it may
 * hold. Before doStart the cache is absent and getCache returns an empty Optional.
 */
package io.siren.federate.core.planner.cache;

import java.util.Optional;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;

/**
 * Service that holds a reference to the search response cache used in Volcano.
 */
public class VolcanoCacheService extends AbstractLifecycleComponent {

  private final ClusterService clusterService;
  private final Settings settings;
  public final static Setting<Boolean> ENABLED =
      Setting.boolSetting("siren.planner.volcano.cache.enable", true, Setting.Property.NodeScope,
          Setting.Property.Dynamic);
  /**
   * Minutes, default 60 and at least 1.
   */
  public final static Setting<Integer> REFRESH_INTERVAL =
      Setting.intSetting("siren.planner.volcano.cache.refresh_interval", 60, 1, Setting.Property.NodeScope, Setting.Property.Dynamic);
  /**
   * Takes effect only while ENABLED is true; otherwise the cache is built with a maximum of zero.
   */
  public final static Setting<Long> MAXIMUM_SIZE =
      Setting.longSetting("siren.planner.volcano.cache.maximum_size", 100000L, 1, Setting.Property.NodeScope, Setting.Property.Dynamic);
  /**
   * Null until doStart.
   */
  private SearchResponseCache cache;
  private final NamedWriteableRegistry namedWriteableRegistry;

  @Inject
  public VolcanoCacheService(ClusterService clusterService, 
                             Settings settings, 
                             NamedWriteableRegistry namedWriteableRegistry) {
    super();
    this.clusterService = clusterService;
    this.settings = settings;
    this.namedWriteableRegistry = namedWriteableRegistry;
  }
  
  public String getNodeName() {
    return clusterService.getNodeName();
  }
  
  public Optional<SearchResponseCache> getCache() {
    return Optional.ofNullable(this.cache);
  }

  @Override
  protected void doStart() {
    this.cache = new SearchResponseCache(settings, namedWriteableRegistry);
  }

  @Override
  protected void doStop() {
    this.cache.invalidateAll();
  }

  @Override
  protected void doClose() {
    this.cache.cleanUp();
  }

}
