/*
 * Lifecycle component that owns the node's FieldCapsCache and drops entries for indices removed
 * from the cluster. The cache is built in doStart, which also registers this service as a cluster
 * state listener, so getCache is empty before start. Each cluster state change invalidates the
 * entries of the indices it deleted; doStop empties the cache and doClose unregisters the
 * listener.
 */
package io.siren.federate.core.planner.cache;

import io.siren.federate.core.util.SettingFactory;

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
import org.elasticsearch.common.settings.Setting.Property;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.Index;
import org.elasticsearch.threadpool.ThreadPool;

@ThreadSafe
public final class FieldCapsCacheService extends AbstractLifecycleComponent
    implements ClusterStateListener {

  /**
   * Deprecated key, node-scoped and final, defaulting to 100000 with a minimum of 0.
   */
  @Deprecated
  public static final Setting<Long> legacyMaximumSize =
      Setting.longSetting(
          "siren.planner.field.metadata.cache.maximum_size",
          100000,
          0,
          Property.NodeScope,
          Property.Final,
          Property.Deprecated);

  /**
   * Falls back to the deprecated key when unset; being final, it is read once when the cache is
   * built.
   */
  public static final Setting<Long> maximumSize =
      SettingFactory.longSetting(
          "federate.planner.field.metadata.cache.maximum_size",
          legacyMaximumSize,
          0,
          Property.NodeScope,
          Property.Final);

  private FieldCapsCache cache;
  private final Client client;
  private final ClusterService clusterService;
  private Settings nodeSettings;
  private ThreadPool threadPool;
  private IndexNameExpressionResolver indexNameExpressionResolver;

  @Inject
  public FieldCapsCacheService(
      final Client client,
      final ClusterService clusterService,
      final Settings settings,
      final ThreadPool threadPool,
      final IndexNameExpressionResolver indexNameExpressionResolver) {
    this.client = client;
    this.clusterService = clusterService;
    this.nodeSettings = settings;
    this.threadPool = threadPool;
    this.indexNameExpressionResolver = indexNameExpressionResolver;
  }

  /**
   * Empty until doStart has created the cache.
   */
  public Optional<FieldCapsCache> getCache() {
    return Optional.ofNullable(cache);
  }

  public String nodeName() {
    return clusterService.getNodeName();
  }

  @Override
  protected void doStart() {
    clusterService.addListener(this);
    this.cache =
        new FieldCapsCache(
            client, nodeSettings, threadPool, clusterService, indexNameExpressionResolver);
  }

  @Override
  protected void doStop() {
    // Drops all entries but keeps the cache object.
    cache.invalidateAll();
  }

  @SuppressWarnings("PMD.NullAssignment")
  @Override
  protected void doClose() {
    clusterService.removeListener(this);
    if (cache != null) {
      cache.cleanUp();
    }
  }

  @Override
  public void clusterChanged(final ClusterChangedEvent event) {
    // Only deletions trigger invalidation; entries for indices that are merely closed or changed
    // are kept.
    final List<Index> indices = event.indicesDeleted();
    if (!indices.isEmpty()) {
      cache.invalidateIndices(indices.stream().map(Index::getName).toArray(String[]::new));
    }
  }
}
