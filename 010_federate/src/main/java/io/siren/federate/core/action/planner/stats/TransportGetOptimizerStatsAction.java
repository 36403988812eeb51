/*
 * Nodes-level action that collects optimizer cache statistics from each targeted node.
 * TransportNodesAction fans out an empty GetCacheNodeRequest, runs nodeOperation on the MANAGEMENT
 * pool, and decodes each reply. newResponse then merges the per-node answers and failures into a
 * GetOptimizerStatsResponse.
 */
package io.siren.federate.core.action.planner.stats;

import io.siren.federate.core.action.planner.cache.GetCacheNodeRequest;
import io.siren.federate.core.action.planner.cache.GetCacheRequest;
import io.siren.federate.core.planner.cache.FieldCapsCacheStats;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.cache.SearchResponseCache;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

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

public class TransportGetOptimizerStatsAction
    extends TransportNodesAction<
        GetCacheRequest,
        GetOptimizerStatsResponse,
        GetCacheNodeRequest,
        GetOptimizerStatsNodeResponse> {

  /**
   * Source of the node's optimizer cache, which may be absent.
   */
  private final OptimizerCacheService optimizerStatsCache;

  @Inject
  public TransportGetOptimizerStatsAction(
      ThreadPool threadPool,
      ClusterService clusterService,
      TransportService transportService,
      ActionFilters actionFilters,
      OptimizerCacheService optimizerStatsCacheService) {
    super(
        GetOptimizerStatsAction.ACTION_NAME,
        clusterService,
        transportService,
        actionFilters,
        GetCacheNodeRequest::new,
        threadPool.executor(ThreadPool.Names.MANAGEMENT));
    this.optimizerStatsCache = optimizerStatsCacheService;
  }

  @Override
  protected GetOptimizerStatsResponse newResponse(
      GetCacheRequest request,
      List<GetOptimizerStatsNodeResponse> nodeResponses,
      List<FailedNodeException> failures) {
    // Combines the node results and failed nodes under the cluster name.
    return new GetOptimizerStatsResponse(clusterService.getClusterName(), nodeResponses, failures);
  }

  @Override
  protected GetCacheNodeRequest newNodeRequest(GetCacheRequest request) {
    // The per-node request carries no fields from the caller's request, so every node reports its
    // full stats.
    return new GetCacheNodeRequest();
  }

  @Override
  protected GetOptimizerStatsNodeResponse newNodeResponse(StreamInput in, DiscoveryNode discoveryNode)
      throws IOException {
    return new GetOptimizerStatsNodeResponse(in);
  }

  @Override
  protected GetOptimizerStatsNodeResponse nodeOperation(GetCacheNodeRequest request, Task esTask) {
    // A node without a cache reports FieldCapsCacheStats.EMPTY rather than a failure, so callers always
    // get one entry per responding node.
    final Optional<SearchResponseCache> opt = optimizerStatsCache.getCache();
    final FieldCapsCacheStats stats;
    if (opt.isPresent()) {
      // Pairs the cache's hit and miss statistics with its current entry count, both read from the
      // same cache instance.
      stats = new FieldCapsCacheStats(
          opt.get().getStats(),
          opt.get().size()
      );
    } else {
      stats = FieldCapsCacheStats.EMPTY;
    }
    // Tags the stats with the local node, so the merged response can tell the nodes apart.
    return new GetOptimizerStatsNodeResponse(clusterService.localNode(), stats);
  }
}
