/*
 * Runs a read-only statistics gather over cluster nodes through the nodes action framework. Each
 * node builds its reply in nodeOperation on the management executor, and remote replies are
 * decoded by newNodeResponse. newResponse then folds all replies and node failures into one
 * response tagged with the cluster name. The node request carries no fields, so a caller cannot
 * narrow which statistics a node collects.
 */
package io.siren.federate.core.action.planner.cache;

import java.io.IOException;
import java.util.List;

import io.siren.federate.core.planner.cache.FieldCapsCacheStats;
import io.siren.federate.core.planner.cache.FieldMetadataCacheService;
import io.siren.federate.core.planner.cache.OptimizerCacheService;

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

/**
 * Collects, per node, the statistics and entry count of the optimizer stats cache and of the field
 * capabilities cache.
 */
public class TransportGetPlannerCacheAction
        extends TransportNodesAction<GetCacheRequest, GetCacheResponse, GetCacheNodeRequest, GetCacheNodeResponse> {

    private final OptimizerCacheService optimizerStatsCache;
    private final FieldMetadataCacheService fieldCapabilitiesCache;

    @Inject
    public TransportGetPlannerCacheAction(ThreadPool threadPool,
                                          ClusterService clusterService,
                                          TransportService transportService,
                                          ActionFilters actionFilters,
                                          OptimizerCacheService optimizerStatsCacheService,
                                          FieldMetadataCacheService fieldCapabilitiesCacheService) {
        // Registers under the monitor action name, and GetCacheNodeRequest::new decodes node
        // requests that arrive over the transport.
        super(GetPlannerCacheAction.NAME, clusterService, transportService, actionFilters,
                GetCacheNodeRequest::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.optimizerStatsCache = optimizerStatsCacheService;
        this.fieldCapabilitiesCache = fieldCapabilitiesCacheService;
    }

    @Override
    protected GetCacheResponse newResponse(GetCacheRequest request, List<GetCacheNodeResponse> responses,
                                                        List<FailedNodeException> failures) {
        // A failing node does not fail the whole request; its failure is listed beside the replies
        // of the nodes that answered.
        return new GetCacheResponse(clusterService.getClusterName(), responses, failures);
    }

    @Override
    protected GetCacheNodeRequest newNodeRequest(GetCacheRequest request) {
        // Nothing from the nodes request is forwarded, so every node reports the same two sets of
        // statistics.
        return new GetCacheNodeRequest();
    }

    @Override
    protected GetCacheNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        // The node argument is not used; the reply is rebuilt from the stream alone.
        return new GetCacheNodeResponse(in);
    }

    @Override
    protected GetCacheNodeResponse nodeOperation(GetCacheNodeRequest request, Task task) {
        // A node without a cache reports FieldCapsCacheStats.EMPTY, so every node response always holds
        // both stats entries.
        FieldCapsCacheStats optimizerStats = optimizerStatsCache.getCache()
                .map(cache -> new FieldCapsCacheStats(cache.getStats(), cache.size())).orElse(FieldCapsCacheStats.EMPTY);
        // Pairs the field capabilities cache's hit and miss statistics with its current entry
        // count, in the same way as the optimizer cache above.
        FieldCapsCacheStats fieldCapsStats = fieldCapabilitiesCache.getCache()
                .map(cache -> new FieldCapsCacheStats(cache.getStats(), cache.size())).orElse(FieldCapsCacheStats.EMPTY);
        // Both stats are tied to the local node identity, optimizer stats first and field
        // capabilities second, in the constructor's argument order.
        return new GetCacheNodeResponse(clusterService.localNode(), optimizerStats, fieldCapsStats);
    }
}
