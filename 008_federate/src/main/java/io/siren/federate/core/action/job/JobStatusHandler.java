/*
 * Runs a task-level action across the cluster. The host sends the cancel request to the nodes,
 * where processTasks picks the matching cancellable tasks and taskOperation cancels each one with
 * its descendants. Each cancelled task yields its TaskInfo, and newResponse gathers those with the
 * per-task and per-node failures into a ListTasksResponse. Node work runs on the generic thread
 * pool.
 */
package io.siren.federate.core.action.job;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.TaskOperationFailure;
import org.elasticsearch.action.admin.cluster.node.tasks.cancel.CancelTasksRequest;
import org.elasticsearch.action.admin.cluster.node.tasks.list.ListTasksResponse;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.tasks.TransportTasksAction;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.tasks.TaskInfo;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Cancels a Federate job: on every node, the cancellable tasks that carry the job's X-Opaque-Id
 * (see CancelJobRequest.match), with their descendants. The response lists the cancelled tasks.
 */
public class JobStatusHandler extends TransportTasksAction<CancellableTask, CancelTasksRequest, ListTasksResponse, TaskInfo> {

    @Inject
    public JobStatusHandler(ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // Incoming requests are read as CancelJobRequest, so processTasks calls that class's
        // match.
        super(CancelJobAction.NAME, clusterService, transportService, actionFilters, CancelJobRequest::new, ListTasksResponse::new,
                TaskInfo::from, transportService.getThreadPool().executor(ThreadPool.Names.GENERIC));
    }

    @Override
    protected ListTasksResponse newResponse(CancelTasksRequest request, List<TaskInfo> tasks, List<TaskOperationFailure> taskOperationFailures,
                                            List<FailedNodeException> failedNodeExceptions) {
        return new ListTasksResponse(tasks, taskOperationFailures, failedNodeExceptions);
    }

    /**
     * Only cancellable tasks are selected: a job's other tasks cannot be cancelled.
     */
    @Override
    protected List<CancellableTask> processTasks(CancelTasksRequest request) {
        final List<CancellableTask> tasks = new ArrayList<>();
        // Walks every cancellable task registered on this node. A request that matches none gives
        // an empty list, and then no operation runs on this node.
        for (CancellableTask task : taskManager.getCancellableTasks().values()) {
            if (request.match(task)) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    @Override
    protected void taskOperation(CancellableTask actionTask, CancelTasksRequest request, CancellableTask task,
                                 ActionListener<TaskInfo> listener) {
        final String nodeId = clusterService.localNode().getId();
        // The listener completes once the cancellation is done, or after the tasks finish when the
        // request waits for completion. Its result is discarded and replaced by the task's info
        // without details, tagged with this node's id.
        taskManager.cancelTaskAndDescendants(task, request.getReason(), request.waitForCompletion(),
                listener.map(r -> task.taskInfo(nodeId, false)));
    }
}
