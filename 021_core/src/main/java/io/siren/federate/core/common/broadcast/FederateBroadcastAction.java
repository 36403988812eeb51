/*
 * Base for broadcast actions that send a request to shards, collect each shard's outcome and check
 * cluster blocks at one configured level. The superclass gathers shard results into an array.
 * newResponse sorts the slots into successes, failures and skipped shards, then passes the counts
 * and lists to the subclass's buildResponse. The same blockLevel is checked both globally and
 * against the concrete indices of the request.
 */
package io.siren.federate.core.common.broadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BaseBroadcastResponse;
import org.elasticsearch.action.support.broadcast.BroadcastRequest;
import org.elasticsearch.action.support.broadcast.BroadcastShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastShardRequest;
import org.elasticsearch.action.support.broadcast.BroadcastShardResponse;
import org.elasticsearch.action.support.broadcast.TransportBroadcastAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.transport.TransportService;

public abstract class FederateBroadcastAction<Request extends BroadcastRequest<Request>, Response extends BaseBroadcastResponse, ShardRequest extends BroadcastShardRequest, ShardResponse extends BroadcastShardResponse> extends TransportBroadcastAction<Request, Response, ShardRequest, ShardResponse> {

  /**
   * One level serves both the global block check and the per-index block check.
   */
  private final ClusterBlockLevel blockLevel;


  protected FederateBroadcastAction(String actionName, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver, Writeable.Reader<Request> request, Writeable.Reader<ShardRequest> shardRequest, Executor executor, ClusterBlockLevel blockLevel) {
    super(actionName, clusterService, transportService, actionFilters, indexNameExpressionResolver, request, shardRequest, executor);

    this.blockLevel = blockLevel;
  }

  /**
   * Either list may be null, because each is created only when the first success or failure is
   * seen. Implementations must treat null as an empty list.
   */
  protected abstract Response buildResponse(
      List<ShardResponse> shardsResponses,
      int totalShards,
      int successfulShards,
      int failedShards,
      int skippedShards,
      List<DefaultShardOperationFailedException> shardFailures);

  /**
   * Each slot is classified by its value: null counts as skipped, a
   * BroadcastShardOperationFailedException as failed, and anything else as a successful shard
   * response. The total is the array length. For example, five slots holding three responses, one
   * exception and one null give 5 total, 3 successful, 1 failed and 1 skipped.
   */
  @Override
  protected Response newResponse(Request request, AtomicReferenceArray<?> shardsResponses, ClusterState clusterState) {
    int successfulShards = 0;
    int failedShards = 0;
    int skippedShards = 0;
    List<ShardResponse> shardResponses = null;
    List<DefaultShardOperationFailedException> shardFailures = null;
    for (int i = 0; i < shardsResponses.length(); i++) {
      var shardResponse = shardsResponses.get(i);
      if (shardResponse == null) {
        skippedShards++;
      } else if (shardResponse instanceof BroadcastShardOperationFailedException shardException) {
        failedShards++;
        if (shardFailures == null) {
          shardFailures = new ArrayList<>();
        }
        shardFailures.add(
            new DefaultShardOperationFailedException(shardException)
        );
      } else {
        if (shardResponses == null) {
          shardResponses = new ArrayList<>();
        }
        successfulShards++;
        // Any slot that is neither null nor a shard exception is taken to be this action's
        // ShardResponse type.
        shardResponses.add((ShardResponse) shardResponse);
      }
    }
    return buildResponse(shardResponses, shardsResponses.length(), successfulShards, failedShards, skippedShards, shardFailures);
  }

  @Override
  protected ClusterBlockException checkGlobalBlock(ClusterState state, Request request) {
    // A null result means no global block exists at blockLevel, and the request may proceed.
    return state.blocks().globalBlockedException(blockLevel);
  }

  @Override
  protected ClusterBlockException checkRequestBlock(ClusterState state, Request request, String[] concreteIndices) {
    // Looks only at the indices the request resolved to, at the same level as the global check.
    return state.blocks().indicesBlockedException(blockLevel, concreteIndices);
  }
}
