/*
 * Bundles the Elasticsearch client, cluster service, thread pool, registries and planner caches
 * that planning code reads. All of them are set once in the constructor and exposed through
 * getters. The one derived value is a ClusterContext built from the named writeable registry.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.codec.ClusterContext;
import io.siren.federate.core.planner.cache.FieldCapabilitiesCache2;
import io.siren.federate.core.planner.cache.StatsCacheService;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.xcontent.NamedXContentRegistry;

public class PlannerContext {

  private final Client client;
  private final ClusterService clusterService;
  private final IndexNameExpressionResolver indexNameExpressionResolver;
  private final ThreadPool threadPool;
  private final NamedXContentRegistry namedXContentRegistry;

  /**
   * Planner-specific caches and codec context, alongside the Elasticsearch services above.
   */
  private final FieldCapabilitiesCache2 fieldCapabilitiesCache;
  private final StatsCacheService statsCacheService;
  private final ClusterContext clusterContext;
  private final NamedWriteableRegistry namedWriteableRegistry;

  /**
   * No argument is checked for null; each is stored as given, and the field capabilities cache
   * argument becomes fieldCapabilitiesCache.
   */
  public PlannerContext(final ThreadPool threadPool,
      final Client client,
      final ClusterService clusterService,
      final IndexNameExpressionResolver indexNameExpressionResolver,
      final NamedWriteableRegistry namedWriteableRegistry,
      final NamedXContentRegistry namedXContentRegistry,
      final FieldCapabilitiesCache2 fieldCapabilitiesCacheService,
      final StatsCacheService statsCacheService) {

    this.threadPool = threadPool;
    this.client = client;
    this.clusterService = clusterService;
    this.indexNameExpressionResolver = indexNameExpressionResolver;

    this.namedWriteableRegistry = namedWriteableRegistry;
    // Created once here from the same registry that getNamedWriteableRegistry returns, so every
    // caller of getClusterContext shares this instance.
    this.clusterContext = ClusterContext.create(namedWriteableRegistry);
    this.namedXContentRegistry = namedXContentRegistry;
    this.fieldCapabilitiesCache = fieldCapabilitiesCacheService;
    this.statsCacheService = statsCacheService;

  }

  public NamedXContentRegistry getNamedXContentRegistry() {
    return namedXContentRegistry;
  }

  public NamedWriteableRegistry getNamedWriteableRegistry() {
    return namedWriteableRegistry;
  }

  public ThreadPool getThreadPool() {
    return threadPool;
  }

  public Client getClient() {
    return client;
  }

  /**
   * PipelineNodeSelector reads cluster settings and data nodes through this service.
   */
  public ClusterService getClusterService() {
    return clusterService;
  }

  public IndexNameExpressionResolver getIndexNameExpressionResolver() {
    return indexNameExpressionResolver;
  }

  public FieldCapabilitiesCache2 getFieldCapabilitiesCache() {
    return fieldCapabilitiesCache;
  }

  /**
   * Returns the instance built in the constructor rather than a new one per call.
   */
  public ClusterContext getClusterContext() {
    return clusterContext;
  }

  public StatsCacheService getStatsCacheService() {
    return statsCacheService;
  }

}
