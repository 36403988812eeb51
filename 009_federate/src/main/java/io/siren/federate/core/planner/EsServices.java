/*
 * Holds the Elasticsearch client, cluster service, index name resolver and named-writeable
 * registry together so the planner, its schemas and the stats implementor can reach them through
 * one object. The constructor stores each reference as given, without null checks, and the getters
 * return them unchanged.
 */
package io.siren.federate.core.planner;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;

/**
 * The context of the Elasticsearch environnement for getting all the
 * services needed to access Elasticsearch.
 */
public class EsServices {

  private final Client client;
  private final ClusterService clusterService;
  private final IndexNameExpressionResolver indexNameResolver;
  private final NamedWriteableRegistry namedWriteableRegistry;

  public EsServices(Client client, ClusterService clusterService,
          IndexNameExpressionResolver indexNameExpressionResolver, NamedWriteableRegistry namedWriteableRegistry) {
    this.client = client;
    this.clusterService = clusterService;
    this.indexNameResolver = indexNameExpressionResolver;
    this.namedWriteableRegistry = namedWriteableRegistry;
  }

  public Client getClient() {
    return client;
  }

  public ClusterService getClusterService() {
    return clusterService;
  }

  public IndexNameExpressionResolver getIndexNameResolver() {
    return indexNameResolver;
  }

  public NamedWriteableRegistry getNamedWriteableRegistry() {
    return namedWriteableRegistry;
  }

}
