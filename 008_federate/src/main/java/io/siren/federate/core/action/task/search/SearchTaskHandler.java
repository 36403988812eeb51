/*
 * Sends a search task to the shards of the requested indices and gathers each shard's task report.
 * The shards method picks the shard copies to search, and newShardRequest attaches the reader
 * context id the search locks give for the chosen copy. shardOperation builds, opens and executes
 * the ShardTask on the shard. buildResponse wraps the shard counts, the failures and the per-shard
 * reports into a SearchTaskResponse.
 */
package io.siren.federate.core.action.task.search;

import io.siren.federate.core.action.search.SearchTaskAction;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.action.task.FederateCancellableShardTask;
import io.siren.federate.core.action.task.ShardedTaskAction;
import io.siren.federate.core.action.task.execute.BroadcastExecuteResponse.ShardExecuteResponse;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.search.routing.GroupShardsResolver;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.task.ShardTaskContext;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.search.ShardTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.PlainShardIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Runs the search task of a request on each shard of its indices. With search locks, a shard runs
 * on the node holding its lock and searches the reader context of the lock; without, on the copy
 * the search routing chooses.
 */
public class SearchTaskHandler extends ShardedTaskAction<SearchTaskRequest, SearchTaskResponse,
        SearchTaskRequest.ShardSearchTaskRequest, ShardExecuteResponse<TaskReport>> {

    @Inject
    public SearchTaskHandler(ClusterService clusterService, TransportService transportService, DataUploadService dataUploadService,
                             DataStagingService dataStagingService, ActionFilters actionFilters,
                             IndexNameExpressionResolver indexNameExpressionResolver, SearchService searchService,
                             BufferAllocatorService bufferAllocatorService, ThreadPool threadPool) {
        super(SearchTaskAction.NAME, clusterService, transportService, dataUploadService, dataStagingService, actionFilters,
                indexNameExpressionResolver, searchService, bufferAllocatorService, SearchTaskRequest::new,
                SearchTaskRequest.ShardSearchTaskRequest::new, threadPool);
    }

    @Override
    protected SearchTaskResponse buildResponse(List<ShardExecuteResponse<TaskReport>> shardsResponses, int totalShards,
                                               int successfulShards, int failedShards, int skippedShards,
                                               List<DefaultShardOperationFailedException> shardFailures) {
        // Null lists are replaced with empty ones, so the response never holds a null list of
        // failures or reports.
        return new SearchTaskResponse(totalShards, successfulShards, failedShards,
                shardFailures == null ? Collections.emptyList() : shardFailures,
                shardsResponses == null ? Collections.emptyList() : shardsResponses);
    }

    @Override
    protected SearchTaskRequest.ShardSearchTaskRequest newShardRequest(int numShards, ShardRouting shard, SearchTaskRequest request) {
        // Without locks the shard request carries a null context id. With locks, the id is looked
        // up by the node the copy is on and its shard id, which matches the copy that shards kept
        // for that lock.
        SearchLocks locks = request.getLocks();
        return new SearchTaskRequest.ShardSearchTaskRequest(shard.shardId(),
                locks == null ? null : locks.getContextId(shard.currentNodeId(), shard.shardId()), request);
    }

    @Override
    protected ShardExecuteResponse<TaskReport> readShardResponse(StreamInput in) throws IOException {
        return new ShardExecuteResponse<>(in);
    }

    @Override
    protected ShardExecuteResponse<TaskReport> shardOperation(SearchTaskRequest.ShardSearchTaskRequest request, Task esTask) {
        // The cast requires the transport task to be a FederateCancellableShardTask. The search
        // task is then added as its observer before it is opened.
        ShardTask task = request.toTask();
        FederateCancellableShardTask shardTask = (FederateCancellableShardTask) esTask;
        shardTask.addObserver(task);
        try {
            task.open(new ShardTaskContext(threadPool, clusterService, dataStagingService, dataUploadService, searchService,
                    bufferAllocator, shardTask));
            task.execute();
            // toResponse throws if the task did not terminate. The finally block closes the task
            // in both cases.
            return toResponse(request.shardId(), task);
        } finally {
            task.close();
        }
    }

    /**
     * The report of a terminated task, or its failure.
     */
    static ShardExecuteResponse<TaskReport> toResponse(ShardId shardId, Task2<?> task) {
        // Only TERMINATED counts as success. In any other state, an IllegalStateException is
        // thrown with the task's recorded failure as its cause.
        if (task.getState() == Task2.TaskState.TERMINATED) {
            ShardExecuteResponse<TaskReport> response = new ShardExecuteResponse<>(shardId);
            response.setTaskReport(task.getReport());
            return response;
        }
        throw new IllegalStateException("Task " + task.getType() + " of job " + task.getJobId() + " did not complete", task.getFailure());
    }

    /**
     * With search locks, each locked shard goes to the node of its lock only.
     */
    @Override
    protected GroupShardsIterator<ShardIterator> shards(ClusterState clusterState, SearchTaskRequest request, String[] concreteIndices) {
        // All shard copies are resolved first; locks only narrow this set.
        GroupShardsIterator<ShardIterator> resolved = GroupShardsResolver.resolve(clusterService, clusterState, concreteIndices, null);
        SearchLocks locks = request.getLocks();
        if (locks == null) {
            return resolved;
        }
        // Maps each locked shard to the node that holds its lock. If the same shard appears twice,
        // the later entry wins.
        Map<ShardId, String> shardToNode = new HashMap<>();
        for (SearchLocks.SearchLockShard shard : locks.getShardKeys()) {
            shardToNode.put(shard.toShardId(), shard.getNodeId());
        }
        List<ShardIterator> shards = new ArrayList<>();
        for (ShardIterator shardIterator : resolved) {
            // Shards without a lock are dropped, so with locks only the locked shards are
            // searched.
            String nodeId = shardToNode.get(shardIterator.shardId());
            if (nodeId == null) {
                continue;
            }
            // Keeps only the copy on the lock's node. For example, shard 0 with copies on n1 and
            // n2 and a lock on n2 becomes an iterator over the n2 copy alone. If no copy is on
            // that node, the shard is left out entirely.
            for (ShardRouting routing : shardIterator) {
                if (nodeId.equals(routing.currentNodeId())) {
                    shards.add(new PlainShardIterator(shardIterator.shardId(), Collections.singletonList(routing)));
                    break;
                }
            }
        }
        return new GroupShardsIterator<>(shards);
    }
}
