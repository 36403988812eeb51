/*
 * Bundles the node-level services that planners and their rules need: the client, cluster and
 * indices services, thread pool, registries and caches. All fields are final and set once in the
 * constructor. Two of them are derived there, the request copier and the parser configuration;
 * every other getter returns the object that was passed in.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.planner.cache.FieldCapsCacheService;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.support.SearchRequestCopier;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.xcontent.LoggingDeprecationHandler;
import org.elasticsearch.indices.IndicesService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.XContentParserConfiguration;

public class PlannerServices {

  private final Client client;
  private final ClusterService clusterService;
  private final IndexNameExpressionResolver indexNameResolver;
  private final ThreadPool threadPool;
  private final NamedXContentRegistry xContentRegistry;
  /**
   * Derived in the constructor from the XContent registry, so a parser built from it resolves the
   * same named entries as getXContentRegistry returns.
   */
  private final XContentParserConfiguration parserConfiguration;
  private final FieldCapsCacheService fieldCapsCache;
  /**
   * Passed in as an OptimizerCacheService and returned as such by getStatsCacheService.
   */
  private final OptimizerCacheService statsCacheService;
  private final SearchRequestCopier requestCopier;
  private final NamedWriteableRegistry namedWriteableRegistry;
  private final IndicesService indicesService;

  public PlannerServices(ThreadPool threadPool,
                         Client client,
                         ClusterService clusterService,
                         IndexNameExpressionResolver indexNameExpressionResolver,
                         NamedWriteableRegistry namedWriteableRegistry,
                         NamedXContentRegistry namedXContentRegistry,
                         FieldCapsCacheService fieldCapabilitiesCacheService,
                         OptimizerCacheService statsCacheService,
                         IndicesService indicesService) {
    this.threadPool = threadPool;
    this.client = client;
    this.clusterService = clusterService;
    this.indexNameResolver = indexNameExpressionResolver;
    this.namedWriteableRegistry = namedWriteableRegistry;
    // getRequestCopier returns this copier built from the registry, not the
    // NamedWriteableRegistry itself, which getNamedWriteableRegistry returns.
    this.requestCopier = SearchRequestCopier.createCopier(namedWriteableRegistry);
    this.xContentRegistry = namedXContentRegistry;
    this.fieldCapsCache = fieldCapabilitiesCacheService;
    this.statsCacheService = statsCacheService;
    // Built once from the empty base configuration with a logging deprecation handler and the
    // given registry, so deprecated syntax met while parsing is logged.
    this.parserConfiguration = XContentParserConfiguration.EMPTY
      .withDeprecationHandler(LoggingDeprecationHandler.INSTANCE)
      .withRegistry(namedXContentRegistry);
    this.indicesService = indicesService;
  }

  public IndicesService getIndicesService() { return indicesService; }

  public NamedXContentRegistry getXContentRegistry() {
    return xContentRegistry;
  }

  public XContentParserConfiguration getParserConfiguration() {
    return parserConfiguration;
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
   * The planner reads the cluster settings and the federate node count through this service.
   */
  public ClusterService getClusterService() {
    return clusterService;
  }

  public IndexNameExpressionResolver getIndexNameResolver() {
    return indexNameResolver;
  }

  public FieldCapsCacheService getFieldCapsCache() {
    return fieldCapsCache;
  }

  public SearchRequestCopier getRequestCopier() {
    return requestCopier;
  }

  public OptimizerCacheService getStatsCacheService() {
    return statsCacheService;
  }

}
