/*
 * Transport action that fans a node-stats request out to the chosen nodes on the management thread
 * pool. On each node, nodeOperation builds a NodeStats from the local node and the current time.
 * It fills only the sections whose flags are set. The coordinating node then wraps the node
 * results and failures, with the cluster name, into one NodeStatsResponse. The framework hooks
 * delegate to the create/collect methods, which hold the actual work.
 */
package io.siren.federate.core.nodestats;

import io.siren.federate.core.memory.BufferAllocatorService;
import io.siren.federate.core.index.IndicesCacheService;
import io.siren.federate.core.planner.PlannerService;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.BaseNodeRequest;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportNodeStatsAction extends TransportNodesAction<NodeStatsRequest, NodeStatsResponse, TransportNodeStatsAction.NodeStatsNodeRequest, NodeStats> {

  private final PlannerService plannerService;
  private final BufferAllocatorService bufferAllocatorService;
  private final IndicesCacheService indicesCacheService;

  @Inject
  public TransportNodeStatsAction(Settings settings, ThreadPool threadPool, ClusterService clusterService,
                                  TransportService transportService, PlannerService plannerService, IndicesCacheService indicesCacheService,
                                  BufferAllocatorService bufferAllocatorService, ActionFilters actionFilters) {
    // Node operations run on the management pool.
    super(NodeStatsAction.NAME, threadPool, clusterService, transportService, actionFilters, NodeStatsRequest::new,
      NodeStatsNodeRequest::new, ThreadPool.Names.MANAGEMENT, NodeStats.class);
    this.indicesCacheService = indicesCacheService;
    this.plannerService = plannerService;
    this.bufferAllocatorService = bufferAllocatorService;
  }

  /**
   * Assembles the final response on the coordinating node from the successful node stats and the
   * per-node failures.
   */
  protected NodeStatsResponse createResponse(NodeStatsRequest request, List<NodeStats> responses,
                                             List<FailedNodeException> failures) {
    return new NodeStatsResponse(clusterService.getClusterName(), responses, failures);
  }

  /**
   * The node request wraps the whole user request, so every node sees the same flags.
   */
  protected NodeStatsNodeRequest createNodeRequest(NodeStatsRequest request) {
    return new NodeStatsNodeRequest(request);
  }

  protected NodeStats createNodeResponse() {
    return new NodeStats();
  }

  /**
   * Runs on each target node. A section whose flag is false is passed as null, and its service is
   * not queried. For example, a request with only memory set yields planner and cache as null. The
   * timestamp is the node's wall-clock time at collection.
   */
  protected NodeStats collectNodeStats(NodeStatsNodeRequest nodeStatsRequest) {
    NodeStatsRequest request = nodeStatsRequest.request;
    return new NodeStats(clusterService.state().getNodes().getLocalNode(), System.currentTimeMillis(),
      request.getPlanner() ? plannerService.getStats() : null,
      request.getMemory() ? bufferAllocatorService.getStats() : null,
      request.getCache() ? indicesCacheService.getCache().getStats() : null);
  }

  @Override
  protected NodeStats nodeOperation(NodeStatsNodeRequest request) {
    return collectNodeStats(request);
  }

  @Override
  protected NodeStats newNodeResponse() {
    return createNodeResponse();
  }

  @Override
  protected NodeStatsNodeRequest newNodeRequest(NodeStatsRequest request) {
    return createNodeRequest(request);
  }

  @Override
  protected NodeStatsResponse newResponse(NodeStatsRequest request, List<NodeStats> responses,
                                          List<FailedNodeException> failures) {
    return createResponse(request, responses, failures);
  }

  /**
   * Per-node request that carries the user's NodeStatsRequest whole and serializes it after the
   * base node-request fields.
   */
  public static class NodeStatsNodeRequest extends BaseNodeRequest {

    NodeStatsRequest request;

    /**
     * Empty instance for deserialization; readFrom creates and fills the wrapped request.
     */
    public NodeStatsNodeRequest() {
      super();
    }

    NodeStatsNodeRequest(NodeStatsRequest request) {
      this.request = request;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
      super.readFrom(in);
      // A fresh request is created first because the no-arg constructor leaves the field null.
      request = new NodeStatsRequest();
      request.readFrom(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
      super.writeTo(out);
      request.writeTo(out);
    }
  }
}
