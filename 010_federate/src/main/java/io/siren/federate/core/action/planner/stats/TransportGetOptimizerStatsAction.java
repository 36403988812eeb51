package io.siren.federate.core.action.planner.stats;

import io.siren.federate.core.planner.optimizer.OptimizerStats;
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
 * Collects optimizer stats from each target node. Node failures are listed beside the successful
 * replies instead of failing the whole request.
 */
public class TransportGetOptimizerStatsAction
    extends TransportNodesAction<
        GetOptimizerStatsRequest,
        GetOptimizerStatsResponse,
        GetOptimizerStatsNodeRequest,
        GetOptimizerStatsNodeResponse> {

  private final OptimizerStatsCacheService optimizerStatsCache;

  @Inject
  public TransportGetOptimizerStatsAction(
      ThreadPool threadPool,
      ClusterService clusterService,
      TransportService transportService,
      ActionFilters actionFilters,
      OptimizerStatsCacheService optimizerStatsCacheService) {
    // Per-node work runs on the MANAGEMENT thread pool.
    super(
        GetOptimizerStatsAction.ACTION_NAME,
        clusterService,
        transportService,
        actionFilters,
        GetOptimizerStatsNodeRequest::new,
        threadPool.executor(ThreadPool.Names.MANAGEMENT));
    this.optimizerStatsCache = optimizerStatsCacheService;
  }

  @Override
  protected GetOptimizerStatsResponse newResponse(
      GetOptimizerStatsRequest request,
      List<GetOptimizerStatsNodeResponse> nodeResponses,
      List<FailedNodeException> failures) {
    return new GetOptimizerStatsResponse(clusterService.getClusterName(), nodeResponses, failures);
  }

  @Override
  protected GetOptimizerStatsNodeRequest newNodeRequest(GetOptimizerStatsRequest request) {
    // The node request carries no data; each node reports its own cache.
    return new GetOptimizerStatsNodeRequest();
  }

  @Override
  protected GetOptimizerStatsNodeResponse newNodeResponse(StreamInput in, DiscoveryNode discoveryNode)
      throws IOException {
    return new GetOptimizerStatsNodeResponse(in);
  }

  @Override
  protected GetOptimizerStatsNodeResponse nodeOperation(GetOptimizerStatsNodeRequest request, Task esTask) {
    // A node without a cache reports OptimizerStats.EMPTY rather than a failure, so callers always
    // get one entry per responding node.
    final Optional<OptimizerStatsCache> opt = optimizerStatsCache.getCache();
    final OptimizerStats stats;
    if (opt.isPresent()) {
      stats = OptimizerStats.of(
          opt.get().count(),
          opt.get().stats()
      );
    } else {
      stats = OptimizerStats.EMPTY;
    }
    return new GetOptimizerStatsNodeResponse(clusterService.localNode(), stats);
  }
}
