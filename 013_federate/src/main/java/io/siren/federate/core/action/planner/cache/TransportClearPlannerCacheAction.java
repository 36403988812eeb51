package io.siren.federate.core.action.planner.cache;

import java.io.IOException;
import java.util.List;

import io.siren.federate.core.planner.cache.FieldCapabilitiesCache;
import io.siren.federate.core.planner.cache.FieldCapabilitiesCacheService;
import io.siren.federate.core.planner.cache.OptimizerStatsCache;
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
 * Sends a clear to each targeted node and empties both planner caches there. Per-node failures are
 * collected in the response instead of failing the whole call.
 */
public class TransportClearPlannerCacheAction extends TransportNodesAction<ClearPlannerCacheRequest, ClearPlannerCacheResponse, ClearCacheNodeRequest, CacheClearNodeResponse> {
    
    private final OptimizerStatsCacheService optimizerStatsCache;
    private final FieldCapabilitiesCacheService fieldCapabilitiesCache;

    @Inject
    public TransportClearPlannerCacheAction(
            ThreadPool threadPool,
            ClusterService clusterService,
            TransportService transportService,
            ActionFilters actionFilters,
            OptimizerStatsCacheService optimizerStatsCacheService,
            FieldCapabilitiesCacheService fieldCapabilitiesCacheService) {
        // Per-node work runs on the management thread pool, not on the transport thread.
        super(ClearPlannerCacheAction.NAME, threadPool, clusterService, transportService, actionFilters, ClearPlannerCacheRequest::new,
                ClearCacheNodeRequest::new, ThreadPool.Names.MANAGEMENT, CacheClearNodeResponse.class);
        this.optimizerStatsCache = optimizerStatsCacheService;
        this.fieldCapabilitiesCache = fieldCapabilitiesCacheService;
    }

    @Override
    protected ClearPlannerCacheResponse newResponse(ClearPlannerCacheRequest request, List<CacheClearNodeResponse> responses,
            List<FailedNodeException> failures) {
        return new ClearPlannerCacheResponse(clusterService.getClusterName(), responses, failures);
    }

    @Override
    protected ClearCacheNodeRequest newNodeRequest(ClearPlannerCacheRequest request) {
        // The node request carries no data, so every targeted node clears everything.
        return new ClearCacheNodeRequest();
    }

    @Override
    protected CacheClearNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return new CacheClearNodeResponse(in);
    }

    @Override
    protected CacheClearNodeResponse nodeOperation(ClearCacheNodeRequest request) {
        // A cache may be absent on a node, shown by an empty Optional, and clearing is then
        // skipped for it.
        optimizerStatsCache.getCache().ifPresent(OptimizerStatsCache::clear);
        fieldCapabilitiesCache.getCache().ifPresent(FieldCapabilitiesCache::clear);
        // The timestamp is taken after both clears, so it marks when this node's caches had just
        // been emptied.
        return new CacheClearNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }
}
