/*
 * Broadcasts a task request to one copy of each shard of its indices, chosen with no preference.
 * On each shard, shardOperation rebuilds the task from the request, registers it with the
 * cancellable shard task, opens it with a ShardTaskContext, runs it, and returns its report,
 * closing the task in every case. buildResponse then puts together the counts, the failures and
 * the per-shard reports, and turns null lists into empty lists.
 */
package io.siren.federate.core.action.task.execute;

import io.siren.federate.core.action.task.FederateCancellableShardTask;
import io.siren.federate.core.action.task.ShardedTaskAction;
import io.siren.federate.core.action.task.execute.BroadcastExecuteResponse.ShardExecuteResponse;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.search.routing.GroupShardsResolver;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.task.CancellableTask2;
import io.siren.federate.core.task.ShardTaskContext;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.TaskReport;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Runs the task of a request on one copy of each shard of its indices and collects the task
 * reports.
 */
public class ExecuteTaskHandler extends ShardedTaskAction<BroadcastExecuteRequest, BroadcastExecuteResponse<TaskReport>,
        BroadcastExecuteRequest.BroadcastExecuteShardRequest, ShardExecuteResponse<TaskReport>> {

    @Inject
    public ExecuteTaskHandler(ClusterService clusterService, TransportService transportService, DataUploadService dataUploadService,
                              DataStagingService dataStagingService, ActionFilters actionFilters,
                              IndexNameExpressionResolver indexNameExpressionResolver, SearchService searchService,
                              BufferAllocatorService bufferAllocatorService, ThreadPool threadPool) {
        // The services passed here are kept by ShardedTaskAction and used in shardOperation to
        // build each ShardTaskContext.
        super(BroadcastExecuteAction.NAME, clusterService, transportService, dataUploadService, dataStagingService, actionFilters,
                indexNameExpressionResolver, searchService, bufferAllocatorService, BroadcastExecuteRequest::new,
                BroadcastExecuteRequest.BroadcastExecuteShardRequest::new, threadPool);
    }

    @Override
    protected BroadcastExecuteResponse<TaskReport> buildResponse(List<ShardExecuteResponse<TaskReport>> shardsResponses,
                                                                 int totalShards, int successfulShards, int failedShards,
                                                                 int skippedShards,
                                                                 List<DefaultShardOperationFailedException> shardFailures) {
        // The base may pass null lists, for example when no shard replied; empty lists keep the
        // response free of nulls.
        return new BroadcastExecuteResponse<>(totalShards, successfulShards, failedShards,
                shardFailures == null ? Collections.emptyList() : shardFailures,
                shardsResponses == null ? Collections.emptyList() : shardsResponses);
    }

    @Override
    protected BroadcastExecuteRequest.BroadcastExecuteShardRequest newShardRequest(int numShards, ShardRouting shard,
                                                                                  BroadcastExecuteRequest request) {
        return new BroadcastExecuteRequest.BroadcastExecuteShardRequest(shard.shardId(), request);
    }

    @Override
    protected ShardExecuteResponse<TaskReport> readShardResponse(StreamInput in) throws IOException {
        return new ShardExecuteResponse<>(in);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected ShardExecuteResponse<TaskReport> shardOperation(BroadcastExecuteRequest.BroadcastExecuteShardRequest request, Task esTask) {
        // A new task object is built from the request on every shard operation, so no task state
        // is shared between shards.
        Task2<ShardTaskContext> task = request.toTask();
        // The cast expects this action's shard tasks to be FederateCancellableShardTask; any other
        // task type fails here with a ClassCastException before the task opens.
        FederateCancellableShardTask shardTask = (FederateCancellableShardTask) esTask;
        // Only tasks that can be cancelled are registered as observers of the shard task; other
        // tasks run without that link.
        if (task instanceof CancellableTask2<?> cancellable) {
            shardTask.addObserver(cancellable);
        }
        try {
            // Open must come before execute: it hands the task the thread pool, services, buffer
            // allocator and shard task it needs to run.
            task.open(new ShardTaskContext(threadPool, clusterService, dataStagingService, dataUploadService, searchService,
                    bufferAllocator, shardTask));
            task.execute();
            // execute can return without the task finishing, so the state is checked: any state
            // other than TERMINATED becomes an exception, with the task's recorded failure as its
            // cause, and that exception becomes this shard's failure.
            if (task.getState() != Task2.TaskState.TERMINATED) {
                throw new IllegalStateException("Task " + task.getType() + " of job " + task.getJobId() + " did not complete",
                        task.getFailure());
            }
            // The report is read only after the state check, so a shard response always carries
            // the report of a task that terminated.
            ShardExecuteResponse<TaskReport> response = new ShardExecuteResponse<>(request.shardId());
            response.setTaskReport(task.getReport());
            return response;
        } finally {
            // close runs on success, on a failed state check and when open or execute throws, so
            // the task's resources are always released.
            task.close();
        }
    }

    @Override
    protected GroupShardsIterator<ShardIterator> shards(ClusterState clusterState, BroadcastExecuteRequest request,
                                                        String[] concreteIndices) {
        // A null preference lets GroupShardsResolver pick the copy of each shard without a
        // preference, unlike the lock handler, which passes one.
        return GroupShardsResolver.resolve(clusterService, clusterState, concreteIndices, null);
    }
}
