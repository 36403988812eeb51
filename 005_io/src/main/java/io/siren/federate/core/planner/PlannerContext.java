/*
 * Bundles the Elasticsearch services a planner needs: client, cluster service, index name
 * resolver, thread pool, field capabilities cache and named writeable registry. They are passed in
 * once and exposed through getters. FederatePlanner reads the client for job and prune requests,
 * the cluster service for data node counts and settings, and the request cloner for its Volcano
 * planner context.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.planner.cache.FieldCapabilitiesCache;
import io.siren.federate.core.util.SearchRequestCloner;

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
    private final FieldCapabilitiesCache fieldCapabilitiesCacheService;
    private final SearchRequestCloner registryWrapper;
    private final NamedWriteableRegistry namedWriteableRegistry;

    public PlannerContext(final ThreadPool threadPool,
            final Client client,
            final ClusterService clusterService,
            final IndexNameExpressionResolver indexNameExpressionResolver,
            final NamedWriteableRegistry namedWriteableRegistry,
            final FieldCapabilitiesCache fieldCapabilitiesCacheService) {
        this.threadPool = threadPool;
        this.client = client;
        this.clusterService = clusterService;
        this.indexNameResolver = indexNameExpressionResolver;
        this.namedWriteableRegistry = namedWriteableRegistry;
        // The only derived field is a SearchRequestCloner, built once from the named writeable
        // registry at construction and returned by getRegistryWrapper.
        this.registryWrapper = SearchRequestCloner.create(namedWriteableRegistry);
        this.fieldCapabilitiesCacheService = fieldCapabilitiesCacheService;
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

    public ClusterService getClusterService() {
        return clusterService;
    }

    public IndexNameExpressionResolver getIndexNameResolver() {
        return indexNameResolver;
    }

    public FieldCapabilitiesCache getFieldCapabilitiesCacheService() {
        return fieldCapabilitiesCacheService;
    }

    public SearchRequestCloner getRegistryWrapper() {
        return registryWrapper;
    }
}
