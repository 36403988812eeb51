/*
 * Holds the Elasticsearch services that the planner needs: the thread pool, client, cluster
 * service, index name resolver and named writeable registry. Each service is set once in the
 * constructor and read through a getter.
 */
package io.siren.federate.core.planner;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.threadpool.ThreadPool;

public class PlannerContext {

    /**
     * Used by AbstractSirenPlanner to send the init and clean job requests and by the cache-aware
     * pruning of task trees.
     */
    private final Client client;

    /**
     * AbstractSirenPlanner reads cluster settings and the data-node count from this at
     * construction.
     */
    private final ClusterService clusterService;

    private final IndexNameExpressionResolver indexNameResolver;

    /**
     * Given to the RequestCloner in the planner context, so rules can copy search requests.
     */
    private final NamedWriteableRegistry namedWriteables;

    private final ThreadPool threadPool;

    public PlannerContext(
        final ThreadPool threadPool,
        final Client client,
        final ClusterService clusterService,
        final IndexNameExpressionResolver indexNameExpressionResolver,
        final NamedWriteableRegistry namedWriteableRegistry) {
        this.threadPool = threadPool;
        this.client = client;
        this.clusterService = clusterService;
        this.indexNameResolver = indexNameExpressionResolver;
        this.namedWriteables = namedWriteableRegistry;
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

    public NamedWriteableRegistry getNamedWriteables() {
        return namedWriteables;
    }
}
