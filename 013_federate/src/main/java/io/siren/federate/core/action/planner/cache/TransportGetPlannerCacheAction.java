package io.siren.federate.core.action.planner.cache;

import java.io.IOException;
import java.util.List;

import io.siren.federate.core.planner.cache.CacheStats;
import io.siren.federate.core.planner.cache.FieldCapabilitiesCacheService;
import io.siren.federate.core.planner.cache.OptimizerStatsCacheService;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Collects, per node, the entry count and weight of the optimizer stats cache and of the field
 * capabilities cache.
 */
public class TransportGetPlannerCacheAction
        extends TransportNodesAction<GetPlannerCacheRequest, GetPlannerCacheResponse, GetCacheNodeRequest, GetCacheNodeResponse> {

    private final OptimizerStatsCacheService optimizerStatsCache;
    private final FieldCapabilitiesCacheService fieldCapabilitiesCache;

    @Inject
    public TransportGetPlannerCacheAction(ThreadPool threadPool,
                                          ClusterService clusterService,
                                          TransportService transportService,
                                          ActionFilters actionFilters,
                                          OptimizerStatsCacheService optimizerStatsCacheService,
                                          FieldCapabilitiesCacheService fieldCapabilitiesCacheService) {
        // Per-node work runs on the management thread pool, like the clear action.
        super(GetPlannerCacheAction.NAME, threadPool, clusterService, transportService, actionFilters, GetPlannerCacheRequest::new,
                GetCacheNodeRequest::new, ThreadPool.Names.MANAGEMENT, GetCacheNodeResponse.class);
        this.optimizerStatsCache = optimizerStatsCacheService;
        this.fieldCapabilitiesCache = fieldCapabilitiesCacheService;
    }

    @Override
    protected GetPlannerCacheResponse newResponse(GetPlannerCacheRequest request, List<GetCacheNodeResponse> responses,
                                                        List<FailedNodeException> failures) {
        // Failed nodes are carried in the response alongside the successful ones.
        return new GetPlannerCacheResponse(clusterService.getClusterName(), responses, failures);
    }

    @Override
    protected GetCacheNodeRequest newNodeRequest(GetPlannerCacheRequest request) {
        return new GetCacheNodeRequest();
    }

    @Override
    protected GetCacheNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return new GetCacheNodeResponse(in);
    }

    @Override
    protected GetCacheNodeResponse nodeOperation(GetCacheNodeRequest request) {
        // A node without a cache reports CacheStats.EMPTY, so every node response always holds
        // both stats entries.
        CacheStats optimizerStats = optimizerStatsCache.getCache()
                .map(cache -> new CacheStats(cache.count(), cache.weight())).orElse(CacheStats.EMPTY);
        CacheStats fieldCapsStats = fieldCapabilitiesCache.getCache()
                .map(cache -> new CacheStats(cache.count(), cache.weight())).orElse(CacheStats.EMPTY);
        // Argument order matters: optimizer stats come before field capabilities stats.
        return new GetCacheNodeResponse(clusterService.localNode(), optimizerStats, fieldCapsStats);
    }
}
