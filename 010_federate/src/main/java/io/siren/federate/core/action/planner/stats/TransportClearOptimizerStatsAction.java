/*
 * Nodes-level action that empties the optimizer search-response cache on every targeted node. The
 * base TransportNodesAction sends one ClearCacheNodeRequest per node, runs nodeOperation on the
 * MANAGEMENT pool, and decodes replies with newNodeResponse. newResponse then joins the successes
 * and failures into one ClearCacheResponse named after the cluster.
 */
package io.siren.federate.core.action.planner.stats;

import io.siren.federate.core.action.planner.cache.ClearCacheNodeRequest;
import io.siren.federate.core.action.planner.cache.ClearCacheNodeResponse;
import io.siren.federate.core.action.planner.cache.ClearCacheNodesRequest;
import io.siren.federate.core.action.planner.cache.ClearCacheResponse;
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

public class TransportClearOptimizerStatsAction
    extends TransportNodesAction<
        ClearCacheNodesRequest,
        ClearCacheResponse,
        ClearCacheNodeRequest,
        ClearCacheNodeResponse> {

  /**
   * Supplies the node's optimizer cache, which may be absent.
   */
  private final OptimizerCacheService optimizerStatsCache;

  @Inject
  public TransportClearOptimizerStatsAction(
      ThreadPool threadPool,
      ClusterService clusterService,
      TransportService transportService,
      ActionFilters actionFilters,
      OptimizerCacheService optimizerStatsCacheService) {
    super(
        ClearOptimizerStatsAction.ACTION_NAME,
        clusterService,
        transportService,
        actionFilters,
        ClearCacheNodeRequest::new,
        threadPool.executor(ThreadPool.Names.MANAGEMENT));
    optimizerStatsCache = optimizerStatsCacheService;
  }

  @Override
  protected ClearCacheResponse newResponse(
      ClearCacheNodesRequest request,
      List<ClearCacheNodeResponse> nodeResponses,
      List<FailedNodeException> failures) {
    // Successful and failed nodes are both kept, so a partial clear still yields a response.
    return new ClearCacheResponse(clusterService.getClusterName(), nodeResponses, failures);
  }

  @Override
  protected ClearCacheNodeRequest newNodeRequest(ClearCacheNodesRequest request) {
    // The node request copies nothing from the nodes request, so each node performs the same
    // unconditional clear.
    return new ClearCacheNodeRequest();
  }

  @Override
  protected ClearCacheNodeResponse newNodeResponse(StreamInput in, DiscoveryNode discoveryNode)
      throws IOException {
    return new ClearCacheNodeResponse(in);
  }

  @Override
  protected ClearCacheNodeResponse nodeOperation(ClearCacheNodeRequest request, Task task) {
    // A node without a cache has nothing to invalidate, yet it still answers successfully.
    final Optional<SearchResponseCache> opt = optimizerStatsCache.getCache();
    if (opt.isPresent()) {
      SearchResponseCache cache = opt.get();
      cache.invalidateAll();
    }
    // The timestamp is taken from this node's clock after any invalidation.
    return new ClearCacheNodeResponse(clusterService.localNode(), System.currentTimeMillis());
  }
}
