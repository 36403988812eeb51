package io.siren.federate.core.planner.relational.optimizer;

import io.siren.federate.core.planner.cache.SearchResponseCache;

import org.elasticsearch.client.internal.Client;

/**
 * Holds reference to stuff relevant during estimation of a plan cost.
 */
public class CostContext {

    public final Client client;
    /**
     * Created per context, so the statistics reported after a search cover only the estimates made
     * with this context.
     */
    public final PlanStatistics stats = new PlanStatistics();
    public final SearchResponseCache statsCache;

    public CostContext(final Client client, final SearchResponseCache statsCache) {
        this.client = client;
        this.statsCache = statsCache;
    }
}
