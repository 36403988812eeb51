/*
 * Sends a planner cache clear to nodes and gathers their replies into one response. The nodes
 * action framework builds one node request per target with newNodeRequest and runs nodeOperation
 * on each node on the management executor. It decodes remote replies with newNodeResponse and
 * hands successes and failures to newResponse. On each node, the optimizer stats cache and the
 * field capabilities cache are emptied when present, and the node answers with the time of the
 * clear.
 */
package io.siren.federate.core.action.planner.cache;

import java.io.IOException;
import java.util.List;

import io.siren.federate.core.planner.cache.FieldCapabilitiesCache;
import io.siren.federate.core.planner.cache.FieldMetadataCacheService;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.cache.SearchResponseCache;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportClearPlannerCacheAction extends TransportNodesAction<ClearCacheNodesRequest, ClearCacheResponse, ClearCacheNodeRequest, ClearCacheNodeResponse> {
    
    private final OptimizerCacheService optimizerStatsCache;
    private final FieldMetadataCacheService fieldCapabilitiesCache;

    @Inject
    public TransportClearPlannerCacheAction(
            ThreadPool threadPool,
            ClusterService clusterService,
            TransportService transportService,
            ActionFilters actionFilters,
            OptimizerCacheService optimizerStatsCacheService,
            FieldMetadataCacheService fieldCapabilitiesCacheService) {
        // Incoming node requests are decoded by ClearCacheNodeRequest's stream constructor and
        // handled on the management thread pool.
        super(ClearPlannerCacheAction.NAME, clusterService, transportService, actionFilters,
                ClearCacheNodeRequest::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.optimizerStatsCache = optimizerStatsCacheService;
        this.fieldCapabilitiesCache = fieldCapabilitiesCacheService;
    }

    @Override
    protected ClearCacheResponse newResponse(ClearCacheNodesRequest request, List<ClearCacheNodeResponse> responses,
            List<FailedNodeException> failures) {
        // Nodes that failed do not fail the whole call; they are returned in the failures list
        // beside the successful replies.
        return new ClearCacheResponse(clusterService.getClusterName(), responses, failures);
    }

    @Override
    protected ClearCacheNodeRequest newNodeRequest(ClearCacheNodesRequest request) {
        // The node request takes nothing from the nodes request, so every targeted node performs
        // the same full clear.
        return new ClearCacheNodeRequest();
    }

    @Override
    protected ClearCacheNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        return new ClearCacheNodeResponse(in);
    }

    @Override
    protected ClearCacheNodeResponse nodeOperation(ClearCacheNodeRequest request, Task task) {
        // getCache returns an Optional, so a node where a cache is absent skips that cache instead
        // of failing and still reports success.
        optimizerStatsCache.getCache().ifPresent(SearchResponseCache::invalidateAll);
        fieldCapabilitiesCache.getCache().ifPresent(FieldCapabilitiesCache::invalidateAll);
        // The timestamp is read after both invalidations and from each node's own clock, so times
        // from different nodes need not agree.
        return new ClearCacheNodeResponse(clusterService.localNode(), System.currentTimeMillis());
    }
}
