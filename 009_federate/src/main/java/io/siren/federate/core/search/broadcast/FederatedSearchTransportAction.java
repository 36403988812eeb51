/*
 * Fans a search out to every shard named in the request's context-id map, runs each shard's search
 * task locally, and merges the per-shard outcomes into one SearchResponse2. groupShards takes the
 * shards from the map's keys, not from the resolved indices. createShardRequest pairs each shard
 * with the context id registered for its node and shard. executeShard drives the shard task
 * through initialize and run2 and closes it on every path, and reduceResponses counts successes
 * and failures.
 */
package io.siren.federate.core.search.broadcast;

import io.siren.federate.core.search.ShardIteratorUtils;
import io.siren.federate.core.action.search.SearchTask2;
import io.siren.federate.core.memory.buffer.BufferAllocatorService;
import io.siren.federate.core.search.SearchService;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.task.Job;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.search2.ShardSearchTask;
import io.siren.federate.core.events.DataUploadService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.elasticsearch.action.ShardOperationFailedException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastRequest;
import org.elasticsearch.action.support.broadcast.BroadcastResponse;
import org.elasticsearch.action.support.broadcast.BroadcastShardOperationFailedException;
import org.elasticsearch.action.support.broadcast.BroadcastShardRequest;
import org.elasticsearch.action.support.broadcast.BroadcastShardResponse;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * An action that runs a search task on each shard that has a context id in the request.
 *
 */
public class FederatedSearchTransportAction extends SearchTask2<IndexedSearchRequest,SearchResponse2,ShardSearchRequest2,SearchResponse2.ShardResult> {

    @Inject
    public FederatedSearchTransportAction(Settings settings, ThreadPool threadPool, ClusterService clusterService, TransportService transportService,
                                                         DataUploadService dataUploadService,
                                                         DataStagingService dataStagingService,
                                                         ActionFilters actionFilters,
                                                         IndexNameExpressionResolver indexNameExpressionResolver,
                                                         SearchService searchService,
                                                         BufferAllocatorService bufferAllocatorService)
    {
        // Registers the action under its internal name and passes the constructors used to build
        // the top-level request and each per-shard request.
        super(settings, "cluster:siren/internal/task/search", threadPool, clusterService, transportService,
                dataUploadService, dataStagingService,
                actionFilters, indexNameExpressionResolver, searchService, bufferAllocatorService,
                IndexedSearchRequest::new, ShardSearchRequest2::new);
    }

    /**
     * Slots holding a BroadcastShardOperationFailedException count as failures, null slots are
     * skipped, and any other object is cast to a ShardResult and counted as a success.
     */
    protected SearchResponse2 reduceResponses(IndexedSearchRequest request, AtomicReferenceArray shardsResponses, ClusterState clusterState) {

        int successfulShards = 0;
        int failedShards = 0;
        final List<SearchResponse2.ShardResult> shardResponses = new ArrayList<>();
        final List<ShardOperationFailedException> shardFailures = new ArrayList<>();

        for (int i = 0; i < shardsResponses.length(); i++) {
            Object shardResponse = shardsResponses.get(i);
            // A null slot counts as neither success nor failure, but it still adds to the total
            // computed below.
            if (shardResponse == null) {
                continue;
            }
            if (shardResponse instanceof BroadcastShardOperationFailedException) {
                failedShards++;
                shardFailures.add(new DefaultShardOperationFailedException((BroadcastShardOperationFailedException) shardResponse));
            } else {
                successfulShards++;
                shardResponses.add((SearchResponse2.ShardResult) shardResponse);
            }
        }

        // The total is the array length, so four slots holding one null, one failure and two
        // results give 4 total, 2 successful and 1 failed.
        SearchResponse2 rsp = new SearchResponse2(shardsResponses.length(), successfulShards, failedShards, shardFailures);

        rsp.setResults(shardResponses);

        return rsp;
    }

    protected ShardSearchRequest2 createShardRequest(int numShards, ShardRouting shard, IndexedSearchRequest request) {
        // Looks for an entry whose node id equals the shard's current node and whose shard id
        // equals this shard. If several match, the first one the entry set yields wins. If none
        // match, an IllegalArgumentException is thrown and no shard request is built.
        Long contextId = request.getContextIds().entrySet().stream()
                .filter(entry -> entry.getKey().getNodeId().equals(shard.currentNodeId()))
                .filter(entry -> entry.getKey().getShardId().equals(shard.shardId()))
                .mapToLong(entry -> entry.getValue()).findFirst().orElseThrow(() -> new IllegalArgumentException("No context id found for shard " + shard.shardId()));
        return new ShardSearchRequest2(shard.shardId(), contextId, request);
    }

    protected SearchResponse2.ShardResult createEmptyShardResponse() {
        return new SearchResponse2.ShardResult();
    }

    /**
     * The task comes from the shard request itself. The result carries the shard id and the local
     * node, and it is returned only when the task ends in TERMINATED.
     */
    protected SearchResponse2.ShardResult executeShard(ShardSearchRequest2 request) {

        SearchResponse2.ShardResult rsp = new SearchResponse2.ShardResult(request.shardId());

        ShardSearchTask shardTask = request.getTask();

        try {

            rsp.setNode(clusterService.localNode());

            // The task must be initialized with a context built from this action's services before
            // run2 is called.
            shardTask.initialize(new TaskContext(settings, threadPool, clusterService, dataUploadService, dataStagingService, indexNameExpressionResolver, searchService, bufferAllocatorService));

            shardTask.run2();

            // Only TERMINATED counts as success, and the task's timeout report is attached to the
            // result.
            if (shardTask.getState() == Job.JobState.TERMINATED) {
                rsp.setTimeoutReport(shardTask.getTimeoutReport());
                return rsp;
            }

            // A FAILED task is logged and rethrown as a shard failure wrapping the task's error,
            // so reduceResponses counts it as failed.
            if (shardTask.getState() == Job.JobState.FAILED) {
                logger.warn(request.shardId()+" Task has failed", shardTask.getError());
                throw new BroadcastShardOperationFailedException(request.shardId(), "Task has failed", shardTask.getError());
            }

            // Any other state after run2 is also reported as a shard failure.
            throw new BroadcastShardOperationFailedException(request.shardId(), "Task is not yet completed");

        } finally {
            // Runs on every path, including exceptions from initialize or run2, so the task is
            // closed whenever executeShard returns or throws.
            shardTask.close();
        }
    }

     /**
      * clusterState and concreteIndices are ignored; the shard set is exactly the keys of the
      * context-id map.
      */
     protected GroupShardsIterator<ShardIterator> groupShards(ClusterState clusterState, IndexedSearchRequest request,
                                                              String[] concreteIndices) {
        return ShardIteratorUtils.toShardIterators(request.getContextIds().keySet());
    }

    // Untyped overrides delegating to the typed implementations above.

    @Override
    protected GroupShardsIterator shards(ClusterState state, BroadcastRequest request, String[] concreteIndices) {
        // Each raw-typed override casts its argument to the typed request class, so a request of
        // another type raises a ClassCastException.
        return groupShards(state, (IndexedSearchRequest) request, concreteIndices);
    }

    @Override
    protected BroadcastShardResponse shardOperation(BroadcastShardRequest request) throws IOException {
        return executeShard((ShardSearchRequest2) request);
    }

    @Override
    protected BroadcastShardResponse newShardResponse() {
        return createEmptyShardResponse();
    }

    @Override
    protected BroadcastShardRequest newShardRequest(int numShards, ShardRouting routing, BroadcastRequest request) {
        return createShardRequest(numShards, routing, (IndexedSearchRequest) request);
    }

    @Override
    protected BroadcastResponse newResponse(BroadcastRequest request, AtomicReferenceArray array, ClusterState state) {
        return reduceResponses((IndexedSearchRequest) request, array, state);
    }

}
