/*
 * Bundles the client, cluster statistics and stats cache that cost metrics query, plus an
 * ExecutionStats recording their calls; a PlanSearch creates one per search, so counts cover that
 * search only.
 */
package io.siren.federate.core.planner.job.optimizer;

import io.siren.federate.core.planner.ClusterStatistics;
import io.siren.federate.core.planner.cache.StatsCache;

import org.elasticsearch.client.internal.Client;

/**
 * CostContext maintains references to some context info for cost estimation.
 */
public class CostContext {

    public final Client client;
    public final ClusterStatistics clusterStatistics;
    public final StatsCache statsCache;
    /**
     * Mutable and shared by every metric call made with this context; CostBasedOptimizer hands it
     * to its report consumer.
     */
    public final ExecutionStats stats = new ExecutionStats();

    public CostContext(Client client, ClusterStatistics clusterStatistics, StatsCache statsCache) {
        this.client = client;
        this.clusterStatistics = clusterStatistics;
        this.statsCache = statsCache;
    }

}
