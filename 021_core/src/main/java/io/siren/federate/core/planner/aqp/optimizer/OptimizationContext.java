package io.siren.federate.core.planner.aqp.optimizer;

import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.JobContext;
import io.siren.federate.core.planner.aqp.cache.StatsCache;

/**
 * Context for a query optimization process.
 * <p>
 * Holds the services, the job context, the stats cache and the statistics
 * of a query optimization.
 *
 */
public class OptimizationContext {
    public final PlannerServices esContext;
    public final JobContext jobContext;
    public final StatsCache.TaskStatsCache statsCache;
    /**
     * Fresh per context, so each optimization reports only its own counters while the stats cache
     * is shared.
     */
    public final OptimizerStats stats;

    public OptimizationContext(PlannerServices esContext, JobContext jobContext, boolean debug,
            StatsCache.TaskStatsCache statsCache) {
        this.esContext = esContext;
        this.jobContext = jobContext;
        this.statsCache = statsCache;
        // debug only decides whether per-plan costs are collected.
        this.stats = new OptimizerStats(debug);
    }
}
