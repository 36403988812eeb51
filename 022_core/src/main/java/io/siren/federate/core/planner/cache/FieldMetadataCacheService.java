/*
 * Owns the node's field-capabilities cache and ties it to the component lifecycle and to cluster
 * state changes. doStart builds the cache and subscribes to cluster state, and every change that
 * deletes indices drops their cached entries by name. doStop empties the cache, and doClose
 * unsubscribes and runs cleanup. Before doStart, getCache returns an empty Optional.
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

import io.siren.federate.core.planner.aqp.cache.api.FieldCapsCache;

@ThreadSafe
public final class FieldMetadataCacheService extends AbstractLifecycleComponent implements ClusterStateListener {

  /**
   * Sets the upper bound on cached entries. Zero is allowed, and with Guava's size-bounded cache
   * it means entries are evicted right after loading.
   */
  public static final Setting<Long> MAXIMUM_SIZE_SETTING =
      Setting.longSetting(
          "federate.planner.field.metadata.cache.maximum_size",
          100000L,
          0,
          Setting.Property.NodeScope);

  /**
   * Volatile so that threads calling getCache see the cache assigned in doStart.
   */
  private volatile FieldCapsCache cache;

  private final Client client;
  private final ClusterService clusterService;
  private final Settings settings;
  private final ThreadPool threadPool;
  private final IndexNameExpressionResolver indexNameResolver;

  @Inject
  public FieldMetadataCacheService(Client client,
                                   ClusterService clusterService,
                                   Settings settings,
                                   ThreadPool threadPool,
                                   IndexNameExpressionResolver indexNameExpressionResolver) {
    this.client = client;
    this.clusterService = clusterService;
    this.settings = settings;
    this.threadPool = threadPool;
    this.indexNameResolver = indexNameExpressionResolver;
  }

  public Optional<FieldCapsCache> getCache() {
    return Optional.ofNullable(cache);
  }

  @Override
  protected void doStart() {
    this.cache = new LoadingFieldCapsCache(client, settings, threadPool, clusterService, indexNameResolver);
    // The listener is registered only after the cache is assigned, so clusterChanged has a cache
    // to work on.
    clusterService.addListener(this);
  }

  @Override
  protected void doStop() {
    this.cache.invalidateAll();
  }

  @Override
  protected void doClose() {
    clusterService.removeListener(this);
    if (cache != null) {
      cache.cleanUp();
    }
  }

  @Override
  public void clusterChanged(ClusterChangedEvent event) {
    // Only deletions are acted on here; created or changed indices leave cached entries in place.
    List<Index> indices = event.indicesDeleted();
    if (!indices.isEmpty()) {
      // Names are matched exactly against the index each key was built for.
      this.cache.invalidateIndices(
          indices.stream()
              .map(Index::getName)
              .toArray(String[]::new));
    }
  }

  public String getNodeName() {
    return clusterService.getNodeName();
  }
}
