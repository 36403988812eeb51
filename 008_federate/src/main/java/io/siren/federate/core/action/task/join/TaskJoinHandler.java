/*
 * Runs join actions on each node. newNodeRequest wraps the request in a JoinNodeRequest,
 * nodeOperation runs the join locally, and aggregateResponses puts the node responses and failures
 * into a JoinResponse. nodeOperation turns the node request into a join task and ties it to the
 * cancellable transport task. It then opens the task with the node's services, executes it, and
 * returns its report. The task is closed whether or not it succeeded.
 */
package io.siren.federate.core.action.task.join;

import io.siren.federate.core.action.task.FederateCancellableNodeTask;
import io.siren.federate.core.action.task.NodesTaskAction;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.TaskServices;
import io.siren.federate.core.task.join.AbstractJoinTask;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Runs the join task of a request on each of its nodes and collects the task reports.
 */
public class TaskJoinHandler extends NodesTaskAction<JoinRequest, JoinResponse, JoinRequest.JoinNodeRequest, JoinResponse.NodeJoinResponse> {

    @Inject
    public TaskJoinHandler(ThreadPool threadPool, ClusterService clusterService, TransportService transportService,
                           DataUploadService dataUploadService, DataStagingService dataStagingService, ActionFilters actionFilters,
                           SearchService searchService, BufferAllocatorService bufferAllocatorService) {
        // JoinRequest::new and JoinNodeRequest::new are the stream readers for the request and
        // node request that arrive over the transport.
        super(JoinTaskAction.NAME, threadPool, clusterService, transportService, dataUploadService, dataStagingService, actionFilters,
                searchService, bufferAllocatorService, JoinRequest::new, JoinRequest.JoinNodeRequest::new);
    }

    @Override
    protected JoinResponse aggregateResponses(JoinRequest request, List<JoinResponse.NodeJoinResponse> nodeResponses,
                                              List<FailedNodeException> failures) {
        return new JoinResponse(clusterService.getClusterName(), nodeResponses, failures);
    }

    @Override
    protected JoinRequest.JoinNodeRequest newNodeRequest(JoinRequest request) {
        return new JoinRequest.JoinNodeRequest(request);
    }

    @Override
    protected JoinResponse.NodeJoinResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        // Reads the node response in the layout NodeJoinResponse.writeTo writes.
        return new JoinResponse.NodeJoinResponse(in);
    }

    @Override
    protected JoinResponse.NodeJoinResponse nodeOperation(JoinRequest.JoinNodeRequest request, Task esTask) {
        // The transport task must be a FederateCancellableNodeTask, or this cast fails. The join
        // task is added as its observer before the task is opened.
        AbstractJoinTask task = request.toTask();
        ((FederateCancellableNodeTask) esTask).addObserver(task);
        try {
            task.open(new TaskServices(esTask.getId(), threadPool, clusterService, dataStagingService, dataUploadService, searchService,
                    bufferAllocator));
            task.execute();
            // Returning from execute does not mean success. Any state other than TERMINATED is
            // turned into an exception whose cause is the task's recorded failure.
            if (task.getState() != Task2.TaskState.TERMINATED) {
                throw new IllegalStateException("Task " + task.getType() + " of job " + task.getJobId() + " did not complete",
                        task.getFailure());
            }
            return new JoinResponse.NodeJoinResponse(clusterService.localNode(), task.getReport());
        } finally {
            // Runs on success and on every exception, including the one thrown by the state check.
            task.close();
        }
    }
}
