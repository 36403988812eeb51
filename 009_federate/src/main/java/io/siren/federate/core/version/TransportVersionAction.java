/*
 * Asks every active primary shard of the resolved indices for its version and gathers the answers
 * into one VersionResponse. The request is rejected up front when a metadata-read block applies to
 * the whole cluster or to the target indices. For each primary, newShardRequest builds a
 * VersionShardRequest and shardOperation reads the version from IndicesVersionService.
 * readShardResponse then deserializes the reply, and newResponse counts successes and failures.
 * The override block at the end only routes the broadcast framework's hooks to the helper methods
 * above it.
 */
package io.siren.federate.core.version;

import io.siren.federate.core.index.IndicesVersionService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.TransportBroadcastAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Transport action collecting the version of each primary shard of the requested indices.
 *
 */
public class TransportVersionAction extends TransportBroadcastAction<VersionRequest, VersionResponse, VersionShardRequest, VersionShardResponse> {

    /**
     * Source of the per-shard version numbers read in executeShard.
     */
    private final IndicesVersionService indicesVersionService;

    @Inject
    public TransportVersionAction(ThreadPool threadPool, ClusterService clusterService,
                                  TransportService transportService,
                                  IndicesVersionService indicesVersionService,
                                  ActionFilters actionFilters,
                                  IndexNameExpressionResolver indexNameExpressionResolver) {
        // Shard operations run on the management thread pool rather than on the caller's thread.
        super(GetVersionAction.ACTION_NAME, clusterService, transportService, actionFilters,
                indexNameExpressionResolver,VersionRequest::new, VersionShardRequest::new,  threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.indicesVersionService = indicesVersionService;
    }

    /**
     * Slots holding a BroadcastShardOperationFailedException become failures, null slots are
     * skipped, and any other object is cast to VersionShardResponse and counted as a success.
     */
    protected VersionResponse reduceResponses(VersionRequest request, AtomicReferenceArray<?> shardsResponses, ClusterState clusterState) {

        int successfulShards = 0;
        int failedShards = 0;
        List<VersionShardResponse> shardResponses = new ArrayList<>();
        List<DefaultShardOperationFailedException> shardFailures = new ArrayList<DefaultShardOperationFailedException>();
        for (int i = 0; i < shardsResponses.length(); i++) {
            Object shardResponse = shardsResponses.get(i);
            if (shardResponse == null) {
                continue;
            }
            if (shardResponse instanceof BroadcastShardOperationFailedException) {
                failedShards++;
                shardFailures.add(new DefaultShardOperationFailedException((BroadcastShardOperationFailedException) shardResponse));
            } else {
                successfulShards++;
                shardResponses.add((VersionShardResponse) shardResponse);
            }
        }

        // The total is the array length, null slots included: three slots holding one null and two
        // results give 3 total, 2 successful and 0 failed.
        VersionResponse rsp = new VersionResponse(shardResponses, shardsResponses.length(), successfulShards, failedShards, shardFailures);

        return rsp;
    }

    protected VersionShardRequest createShardRequest(int numShards, ShardRouting shard, VersionRequest request) {
        // numShards is not used; the shard request carries only the shard id and the parent
        // request.
        return new VersionShardRequest(shard.shardId(), request);
    }

    protected VersionShardResponse createEmptyShardResponse(StreamInput in) throws IOException {
        // Deserializes a shard reply from the stream; readShardResponse delegates here.
        return new VersionShardResponse(in);
    }

    protected GroupShardsIterator<ShardIterator> groupShards(ClusterState clusterState, VersionRequest request, String[] concreteIndices) {
        // Only active primaries are grouped, so replica copies are not queried.
        return clusterState.routingTable().activePrimaryShardsGrouped(concreteIndices, false);
    }

    protected ClusterBlockException getGlobalBlock(ClusterState state, VersionRequest request) {
        // A non-null exception here makes the broadcast framework fail the request before any
        // shard is contacted.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_READ);
    }

    protected ClusterBlockException getIndicesBlock(ClusterState state, VersionRequest request, String[] indices) {
        // The same metadata-read check, limited to the resolved target indices.
        return state.blocks().indicesBlockedException(ClusterBlockLevel.METADATA_READ, indices);
    }

    protected VersionShardResponse executeShard(VersionShardRequest req) throws IOException {
        // Any exception thrown here becomes that shard's failure entry, which reduceResponses then
        // counts.
        long shardVersion =  this.indicesVersionService.getVersion(req.shardId());
        return new VersionShardResponse(req.shardId(), shardVersion);
    }

    // Untyped overrides delegating to the typed implementations above.

    @Override
    protected ClusterBlockException checkRequestBlock(ClusterState state, VersionRequest request, String[] concreteIndices) {
        return getIndicesBlock(state, request, concreteIndices);
    }

    @Override
    protected ClusterBlockException checkGlobalBlock(ClusterState state, VersionRequest request) {
        return getGlobalBlock(state, request);
    }

    @Override
    protected GroupShardsIterator<ShardIterator> shards(ClusterState state, VersionRequest request, String[] concreteIndices) {
        return groupShards(state, request, concreteIndices);
    }

    @Override
    protected VersionShardResponse shardOperation(VersionShardRequest request, Task task) throws IOException {
        return executeShard(request);
    }

    @Override
    protected VersionShardResponse readShardResponse(StreamInput in) throws IOException {
        return createEmptyShardResponse(in);
    }

    @Override
    protected VersionShardRequest newShardRequest(int numShards, ShardRouting routing, VersionRequest request) {
        return createShardRequest(numShards, routing, request);
    }

    @Override
    protected VersionResponse newResponse(VersionRequest request, AtomicReferenceArray<?> array, ClusterState state) {
        return reduceResponses(request, array, state);
    }
}
