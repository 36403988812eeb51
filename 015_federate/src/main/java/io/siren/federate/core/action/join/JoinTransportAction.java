/*
 * Runs a join task on each selected node under an internal action name and merges the per-node
 * outcomes into a JoinNodesResponse. The untyped node-action callbacks at the bottom cast their
 * arguments and forward them to typed methods, which build node requests, decode node responses
 * and combine the results. On each node the request creates a join task, links it to the transport
 * task for cancellation, sets it up with a context of shared node services and runs it
 * synchronously. Cleanup runs on every path. Only a terminated task produces a report; every other
 * outcome becomes a NodeException.
 */
package io.siren.federate.core.action.join;

import io.siren.federate.core.action.task.FederateNodeTask;
import io.siren.federate.core.action.task.NodeException;
import io.siren.federate.core.action.task.TaskNodesAction;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.task.FederateTask;
import io.siren.federate.core.task.TaskContext;
import io.siren.federate.core.join.JoinTaskBase;
import io.siren.federate.core.messaging.DataUploadService;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.transport.TransportRequest;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class JoinTransportAction extends TaskNodesAction<JoinNodesRequest, JoinNodesResponse<?>, JoinNodeRequest, JoinNodeResponse> {
    @Inject
    public JoinTransportAction(ThreadPool threadPool, ClusterService clusterService,
                                  TransportService transportService,
                               DataUploadService dataUploadService,
                               DataStagingService dataStagingService,
                                  ActionFilters actionFilters, SearchService searchService,
                               BufferAllocatorService bufferAllocatorService) {
        // The action name, the request readers and the response class go to the parent, which uses
        // them to register and route the per-node transport calls.
        super("cluster:internal/federate/task/join", threadPool, clusterService, transportService,
                dataUploadService, dataStagingService, actionFilters, searchService, bufferAllocatorService,
                JoinNodesRequest::new, JoinNodeRequest::new, JoinNodeResponse.class);
    }

    @Override
    protected JoinNodesResponse combineNodeResponses(JoinNodesRequest request, List<JoinNodeResponse> nodeResponses,
                                                                  List<FailedNodeException> failedNodeExceptions) {
        // Failed nodes are kept next to the successful responses rather than dropped, so callers
        // can inspect both.
        return new JoinNodesResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }

    @Override
    protected JoinNodeRequest createNodeRequest(JoinNodesRequest request) {
        return new JoinNodeRequest(request);
    }

    @Override
    protected JoinNodeResponse readNodeResponse(StreamInput in, DiscoveryNode discoveryNode) throws IOException {
        return new JoinNodeResponse<>(in);
    }

    @Override
    protected JoinNodeResponse executeOnNode(JoinNodeRequest request) {
        // Passes a null task to the parent implementation, so on this path there is no transport
        // task to link for cancellation.
        return (JoinNodeResponse) super.nodeOperation(request, null);
    }

    @Override
    protected JoinNodeResponse executeOnNodeWithTask(JoinNodeRequest request,
                                                                            Task esTask) {
        // The response is bound to the local node up front and is returned only after the task has
        // terminated and its report is attached.
        JoinNodeResponse rsp = new JoinNodeResponse(clusterService.localNode());
        JoinTaskBase task = request.createTask();
        // Propagate cancellation of the node task to the federate task
        final FederateNodeTask federateCancellableNodeTask = (FederateNodeTask) esTask;
        // The listener is registered before setup and execution, so a cancel that arrives during
        // either one reaches the task.
        federateCancellableNodeTask.addCancelListener(task);
        try {
            // The context carries the transport task id and the node's shared services; setup runs
            // before execute so the task has them when it starts.
            task.setup(new TaskContext(esTask.getId(), threadPool, clusterService, dataStagingService,
                    dataUploadService, searchService, bufferAllocatorService));
            task.execute();
            // The status is read after execute() returns, so a status other than terminated or
            // failed means the task did not finish within this call.
            if (task.getStatus() == FederateTask.Status.TERMINATED) {
                rsp.setReport(task.getJoinReport());
                return rsp;
            } else if (task.getStatus() == FederateTask.Status.FAILED) {
                throw new NodeException(clusterService.localNode(), "Task has failed", task.getFailure());
            } else {
                throw new NodeException(clusterService.localNode(), "Task is not yet completed");
            }
        } catch (Throwable t) {
            throw new NodeException(clusterService.localNode(), "Task has failed", t);
        } finally {
            // Runs on success and on every exception, so the task releases its resources whichever
            // branch is taken.
            task.cleanup();
        }
    }

    @Override
    protected BaseNodeResponse nodeOperation(BaseNodeRequest request, Task task) {
        // The bridging overrides from here on adapt the parent's untyped callbacks to the typed
        // methods above by casting; a request of another type raises ClassCastException.
        return executeOnNodeWithTask((JoinNodeRequest) request, task);
    }

    @Override
    protected BaseNodeResponse nodeOperation(BaseNodeRequest request) {
        return executeOnNode((JoinNodeRequest) request);
    }

    @Override
    protected BaseNodeResponse newNodeResponse(StreamInput input, DiscoveryNode node) throws IOException {
        return readNodeResponse(input, node);
    }

    @Override
    protected BaseNodeRequest newNodeRequest(BaseNodesRequest request) {
        return createNodeRequest((JoinNodesRequest) request);
    }

    @Override
    protected BaseNodesResponse newResponse(BaseNodesRequest request, List nodeResponses,
                                            List failedNodeExceptions) {
        return combineNodeResponses((JoinNodesRequest) request, nodeResponses, failedNodeExceptions);
    }
}
