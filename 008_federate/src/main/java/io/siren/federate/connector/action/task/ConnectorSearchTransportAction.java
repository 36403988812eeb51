/*
 * Runs a connector search on each targeted node and gathers the outcomes. On the coordinating
 * side, the task request becomes one ConnectorSearchNodeRequest per node, and the node results and
 * failures are wrapped into a ConnectorSearchTaskResponse. On each node, nodeOperation converts
 * its request into a ConnectorTask and ties it to the cancellable Elasticsearch task. It then
 * opens the task with the node's services, executes it and inspects its final state. The task is
 * closed on every path.
 */
package io.siren.federate.connector.action.task;

import io.siren.federate.connector.task.ConnectorTask;
import io.siren.federate.connector.task.TaskContext;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.action.task.FederateCancellableNodeTask;
import io.siren.federate.core.action.task.NodesTaskAction;
import io.siren.federate.core.action.task.TaskNodeFailedException;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.task.Task2;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class ConnectorSearchTransportAction
        extends NodesTaskAction<ConnectorSearchTaskRequest, ConnectorSearchTaskResponse, ConnectorSearchNodeRequest, ConnectorSearchNodeResponse> {

    private static final Logger LOGGER = LogManager.getLogger(ConnectorSearchTransportAction.class);

    private final Settings settings;
    private final VirtualIndexService virtualIndexService;
    private final IndexNameExpressionResolver indexNameExpressionResolver;

    @Inject
    public ConnectorSearchTransportAction(
            Settings settings,
            ThreadPool threadPool,
            ClusterService clusterService,
            TransportService transportService,
            DataUploadService dataUploadService,
            ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver,
            BufferAllocatorService bufferAllocatorService,
            VirtualIndexService virtualIndexService) {
        // The name binds this action to ConnectorSearchTaskAction. The two constructor references
        // decode the task request and each node request from the stream.
        super(ConnectorSearchTaskAction.NAME,
                threadPool,
                clusterService,
                transportService,
                dataUploadService,
                null,
                actionFilters,
                null,
                bufferAllocatorService,
                ConnectorSearchTaskRequest::new,
                ConnectorSearchNodeRequest::new);

        this.settings = settings;
        this.virtualIndexService = virtualIndexService;
        this.indexNameExpressionResolver = indexNameExpressionResolver;
    }


    @Override
    protected ConnectorSearchTaskResponse aggregateResponses(ConnectorSearchTaskRequest request, List<ConnectorSearchNodeResponse> nodeResponses, List<FailedNodeException> failedNodeExceptions) {
        return new ConnectorSearchTaskResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }

    @Override
    protected ConnectorSearchNodeRequest newNodeRequest(ConnectorSearchTaskRequest request) {
        // Every node receives the same copied fields, including the rewritten query if one was
        // set.
        return new ConnectorSearchNodeRequest(request);
    }

    @Override
    protected ConnectorSearchNodeResponse newNodeResponse(StreamInput in, DiscoveryNode discoveryNode) throws IOException {
        // The discovery node argument is not passed on; the response is rebuilt entirely from the
        // stream.
        return new ConnectorSearchNodeResponse(in);
    }

    @Override
    protected ConnectorSearchNodeResponse nodeOperation(ConnectorSearchNodeRequest request, Task esTask) {
        // The response is bound to this node, and its report is filled only when the task ends in
        // TERMINATED.
        ConnectorSearchNodeResponse rsp = new ConnectorSearchNodeResponse(clusterService.localNode());

        ConnectorTask task = request.toConnectorTask();

        FederateCancellableNodeTask federateCancellableNodeTask = (FederateCancellableNodeTask) esTask;
        // The cast relies on ConnectorSearchNodeRequest.createTask returning a
        // FederateCancellableNodeTask. Registering the connector task as an observer before open
        // and execute links it to the Elasticsearch task for the whole run.
        federateCancellableNodeTask.addObserver(task);

        try {
            task.open(new TaskContext(threadPool,
                    clusterService,
                    dataUploadService,
                    bufferAllocator,
                    virtualIndexService,
                    esTask));
            task.execute();

            // The state is read right after execute returns. TERMINATED is the success state, and
            // its report becomes this node's answer.
            if (task.getState() == Task2.TaskState.TERMINATED) {
                rsp.setTaskReport(task.getReport());
                return rsp;
            }
            if (task.getState() == Task2.TaskState.FAILED) {
                // FAILED is logged with its cause and then rethrown as a TaskNodeFailedException
                // that carries this node and that cause.
                LOGGER.warn("Task has failed", task.getFailure());
                throw new TaskNodeFailedException(clusterService.localNode(), "Task has failed", task.getFailure());
            }
            // Any other state, such as a task that has not finished, is reported as a node failure
            // without a cause.
            throw new TaskNodeFailedException(clusterService.localNode(), "Task is not yet completed");
        } finally {
            // Runs on every path, including both throws above, so the task is closed even when it
            // fails or is left incomplete.
            task.close();
        }
    }
}
