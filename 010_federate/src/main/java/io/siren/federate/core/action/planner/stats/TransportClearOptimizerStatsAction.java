package io.siren.federate.core.action.planner.stats;

import io.siren.federate.core.planner.optimizer.OptimizerStatsCache;
import io.siren.federate.core.planner.optimizer.OptimizerStatsCacheService;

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

/**
 * Sends the request to the target nodes. Each node clears its own optimizer stats cache, and
 * per-node replies and failures are combined into one response.
 */
public class TransportClearOptimizerStatsAction
    extends TransportNodesAction<
        ClearOptimizerStatsRequest,
        ClearOptimizerStatsResponse,
        ClearOptimizerStatsNodeRequest,
        ClearOptimizerStatsNodeResponse> {

  private final OptimizerStatsCacheService optimizerStatsCache;

  @Inject
  public TransportClearOptimizerStatsAction(
      ThreadPool threadPool,
      ClusterService clusterService,
      TransportService transportService,
      ActionFilters actionFilters,
      OptimizerStatsCacheService optimizerStatsCacheService) {
    // Per-node work runs on the MANAGEMENT thread pool.
    super(
        ClearOptimizerStatsAction.ACTION_NAME,
        clusterService,
        transportService,
        actionFilters,
        ClearOptimizerStatsNodeRequest::new,
        threadPool.executor(ThreadPool.Names.MANAGEMENT));
    optimizerStatsCache = optimizerStatsCacheService;
  }

  @Override
  protected ClearOptimizerStatsResponse newResponse(
      ClearOptimizerStatsRequest request,
      List<ClearOptimizerStatsNodeResponse> nodeResponses,
      List<FailedNodeException> failures) {
    return new ClearOptimizerStatsResponse(clusterService.getClusterName(), nodeResponses, failures);
  }

  @Override
  protected ClearOptimizerStatsNodeRequest newNodeRequest(ClearOptimizerStatsRequest request) {
    // The node request carries no data, so every node performs the same clear.
    return new ClearOptimizerStatsNodeRequest();
  }

  @Override
  protected ClearOptimizerStatsNodeResponse newNodeResponse(StreamInput in, DiscoveryNode discoveryNode)
      throws IOException {
    return new ClearOptimizerStatsNodeResponse(in);
  }

  @Override
  protected ClearOptimizerStatsNodeResponse nodeOperation(ClearOptimizerStatsNodeRequest request, Task task) {
    // A node without a cache skips the clear but still replies normally, so the absence of a cache
    // never shows up as a failure.
    final Optional<OptimizerStatsCache> opt = optimizerStatsCache.getCache();
    if (opt.isPresent()) {
      OptimizerStatsCache cache = opt.get();
      cache.clear();
    }
    // The timestamp is the node's wall-clock time in milliseconds, taken after the clear.
    return new ClearOptimizerStatsNodeResponse(clusterService.localNode(), System.currentTimeMillis());
  }
}
