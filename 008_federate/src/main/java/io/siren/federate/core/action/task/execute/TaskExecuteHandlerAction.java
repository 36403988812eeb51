/*
 * Runs a task request on each node of its node list. newNodeRequest copies the whole request into
 * each node request. On each node, nodeOperation rebuilds the task, links it to the cancellable
 * node task when it can be cancelled, opens it with TaskServices, runs it and returns its report,
 * closing the task in every case. aggregateResponses wraps the node replies and the node failures
 * under the cluster name.
 */
package io.siren.federate.core.action.task.execute;

import io.siren.federate.core.action.task.FederateCancellableNodeTask;
import io.siren.federate.core.action.task.NodesTaskAction;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.task.CancellableTask2;
import io.siren.federate.core.task.Task2;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskServices;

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
 * Runs the task of a request on each of its nodes and collects the task reports.
 */
public class TaskExecuteHandlerAction extends NodesTaskAction<NodesExecuteRequest, NodesExecuteResponse<?>,
        NodesExecuteRequest.NodesExecuteNodeRequest, NodesExecuteResponse.NodeExecuteResponse<TaskReport>> {

    @Inject
    public TaskExecuteHandlerAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService,
                                    DataUploadService dataUploadService, DataStagingService dataStagingService,
                                    ActionFilters actionFilters, SearchService searchService,
                                    BufferAllocatorService bufferAllocatorService) {
        // The services given here are kept by NodesTaskAction and reused for the TaskServices of
        // each node run.
        super(NodesExecuteAction.NAME, threadPool, clusterService, transportService, dataUploadService, dataStagingService,
                actionFilters, searchService, bufferAllocatorService, NodesExecuteRequest::new,
                NodesExecuteRequest.NodesExecuteNodeRequest::new);
    }

    @Override
    protected NodesExecuteResponse<?> aggregateResponses(NodesExecuteRequest request,
                                                        List<NodesExecuteResponse.NodeExecuteResponse<TaskReport>> nodeResponses,
                                                        List<FailedNodeException> failures) {
        // The lists are passed on as given, with no null check, unlike the shard version's
        // buildResponse.
        return new NodesExecuteResponse<>(clusterService.getClusterName(), nodeResponses, failures);
    }

    @Override
    protected NodesExecuteRequest.NodesExecuteNodeRequest newNodeRequest(NodesExecuteRequest request) {
        return new NodesExecuteRequest.NodesExecuteNodeRequest(request);
    }

    @Override
    protected NodesExecuteResponse.NodeExecuteResponse<TaskReport> newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
        // The node argument is unused; the node response reads its own node from the stream.
        return new NodesExecuteResponse.NodeExecuteResponse<>(in);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected NodesExecuteResponse.NodeExecuteResponse<TaskReport> nodeOperation(NodesExecuteRequest.NodesExecuteNodeRequest request,
                                                                                Task esTask) {
        // A new task is built from the request on each node, so nothing is shared between the
        // nodes' runs.
        Task2<TaskServices> task = request.toTask();
        // The node task is cast only when the task can be cancelled, so a task that cannot be
        // cancelled runs whatever the type of the node task.
        if (task instanceof CancellableTask2<?> cancellable) {
            ((FederateCancellableNodeTask) esTask).addObserver(cancellable);
        }
        try {
            // TaskServices gets only the node task's id, not the task itself as the shard context
            // does; open must be called before execute.
            task.open(new TaskServices(esTask.getId(), threadPool, clusterService, dataStagingService, dataUploadService, searchService,
                    bufferAllocator));
            task.execute();
            // A task that returns from execute without reaching TERMINATED fails this node with an
            // exception whose cause is the task's recorded failure.
            if (task.getState() != Task2.TaskState.TERMINATED) {
                throw new IllegalStateException("Task " + task.getType() + " of job " + task.getJobId() + " did not complete",
                        task.getFailure());
            }
            // The reply is tied to the local node, and the report is read only after the state
            // check.
            NodesExecuteResponse.NodeExecuteResponse<TaskReport> response = new NodesExecuteResponse.NodeExecuteResponse<>(
                    clusterService.localNode());
            response.setReport(task.getReport());
            return response;
        } finally {
            // close runs on every path, including when open or execute throws, so the task's
            // resources are released on this node.
            task.close();
        }
    }
}
