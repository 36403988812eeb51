/*
 * Bundles the node services planning needs and hands them out unchanged; BasePlanner and the
 * planners read the client, cluster service and clone helper from it. Only the named writeable
 * registry is transformed, into a search-request cloner, at construction.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.common.SearchRequestCloner;
import io.siren.federate.core.planner.cache.FieldMappingCacheService;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.threadpool.ThreadPool;

public class PlannerContext {

    private final Client client;
    private final ClusterService clusterService;
    private final IndexNameExpressionResolver indexNameResolver;
    private final ThreadPool threadPool;
    private final FieldMappingCacheService fieldMappingsCacheService;
    private final SearchRequestCloner namedWriteables;

    /**
     * No argument is checked for null; a missing service surfaces only when a planner uses it.
     */
    public PlannerContext(ThreadPool threadPool, Client client, ClusterService clusterService, IndexNameExpressionResolver indexNameExpressionResolver, NamedWriteableRegistry namedWriteableRegistry, FieldMappingCacheService fieldMappingsCacheService) {
        this.threadPool = threadPool;
        this.client = client;
        this.clusterService = clusterService;
        this.indexNameResolver = indexNameExpressionResolver;
        // The registry itself is not kept, only the cloner built from it, which BasePlanner places
        // in the planner context.
        this.namedWriteables = SearchRequestCloner.create(namedWriteableRegistry);
        this.fieldMappingsCacheService = fieldMappingsCacheService;
    }

    public ThreadPool getThreadPool() {
        return threadPool;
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

    public FieldMappingCacheService getFieldMappingsCacheService() {
        return fieldMappingsCacheService;
    }

    public SearchRequestCloner getNamedWriteables() {
        return namedWriteables;
    }
}
