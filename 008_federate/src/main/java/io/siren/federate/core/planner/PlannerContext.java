/*
 * Holds the node-level Elasticsearch services and caches that planners, rules and task builders
 * need, passed around as one object instead of separate arguments. Every field is final and set in
 * the constructor, and two of them are derived there: a SearchRequestCloner made from the named
 * writeable registry and an XContent parser configuration. The getters return the held instances
 * themselves, so every planner built from one context shares them.
 */
package io.siren.federate.core.planner;

import io.siren.federate.core.planner.cache.FieldMetadataCacheService;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.util.SearchRequestCloner;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.xcontent.LoggingDeprecationHandler;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.XContentParserConfiguration;

/**
 * Has no setters; nothing held here is reassigned after construction.
 */
public class PlannerContext {
    private final Client client;
    private final ClusterService clusterService;
    private final IndexNameExpressionResolver indexNameResolver;
    private final ThreadPool threadPool;
    private final NamedXContentRegistry namedXContentRegistry;
    private final XContentParserConfiguration parserConfiguration;
    private final FieldMetadataCacheService fieldCapabilitiesCacheService;
    private final OptimizerCacheService statsCacheService;
    private final SearchRequestCloner registryHolder;
    private final NamedWriteableRegistry namedWriteableRegistry;

    /**
     * Both registries are read right here, not lazily: registryHolder and parserConfiguration are
     * built from them before the constructor returns.
     */
    public PlannerContext(ThreadPool threadPool, Client client, ClusterService clusterService, IndexNameExpressionResolver indexNameExpressionResolver,
                          NamedWriteableRegistry namedWriteableRegistry, NamedXContentRegistry namedXContentRegistry,
                          FieldMetadataCacheService fieldCapabilitiesCacheService, OptimizerCacheService statsCacheService) {
        this.threadPool = threadPool;
        this.client = client;
        this.clusterService = clusterService;
        this.indexNameResolver = indexNameExpressionResolver;
        this.namedWriteableRegistry = namedWriteableRegistry;
        // Built once per context from namedWriteableRegistry; getRegistryHolder hands out this
        // single instance.
        this.registryHolder = SearchRequestCloner.create(namedWriteableRegistry);
        this.namedXContentRegistry = namedXContentRegistry;
        this.fieldCapabilitiesCacheService = fieldCapabilitiesCacheService;
        this.statsCacheService = statsCacheService;
        // Starts from the empty configuration, adds a handler that logs deprecated syntax instead
        // of rejecting it, and adds the named XContent registry so parsers made from this
        // configuration can resolve the named objects registered there.
        this.parserConfiguration = XContentParserConfiguration.EMPTY
                .withDeprecationHandler(LoggingDeprecationHandler.INSTANCE)
                .withRegistry(namedXContentRegistry);
    }

    public NamedXContentRegistry getNamedXContentRegistry() {
        return namedXContentRegistry;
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

    public ClusterService getClusterService() {
        return clusterService;
    }

    public IndexNameExpressionResolver getIndexNameResolver() {
        return indexNameResolver;
    }

    public FieldMetadataCacheService getFieldCapabilitiesCacheService() {
        return fieldCapabilitiesCacheService;
    }

    public SearchRequestCloner getRegistryHolder() {
        return registryHolder;
    }

    public OptimizerCacheService getStatsCacheService() {
        return statsCacheService;
    }
}
