/*
 * Runs a connector search across nodes: the base TaskNodesAction fans a ConnectorSearchRequest out
 * as ConnectorSearchNodeRequests and gathers the node responses into a ConnectorSearchResponse. On
 * each node, nodeOperation builds a SearchTask from the node request, links it to cancellation of
 * the enclosing Elasticsearch task, initializes it with node services and runs it synchronously. A
 * terminated task gives a node response carrying its search report, and any other end state throws
 * a NodeException. The task is released whether the run succeeds or throws.
 */
package io.siren.federate.connector.search3;

import io.siren.federate.connector.search4.SearchTask;
import io.siren.federate.connector.search4.SearchTaskContext;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.action.task.FederateNodeTask;
import io.siren.federate.core.action.task.NodeException;
import io.siren.federate.core.action.task.TaskNodesAction;
import io.siren.federate.core.messaging.DataUploadService;
import io.siren.federate.core.task.FederateTask;
import io.siren.federate.core.io.memory.BufferAllocatorService;

import java.io.IOException;
import java.util.List;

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
  extends TaskNodesAction<ConnectorSearchRequest, ConnectorSearchResponse, ConnectorSearchNodeRequest, ConnectorSearchNodeResponse> {

    private final Settings settings;
    private final IndexNameExpressionResolver indexNameResolver;
    private final VirtualIndexService virtualIndexService;

    @Inject
    public ConnectorSearchTransportAction(Settings settings,
                                          ThreadPool threadPool,
                                          ClusterService clusterService,
                                          TransportService transportService,
                                          DataUploadService dataUploadService,
                                          ActionFilters actionFilters,
                                          IndexNameExpressionResolver indexNameExpressionResolver,
                                          BufferAllocatorService bufferAllocatorService,
                                          VirtualIndexService virtualIndexService) {
      // Registers under the action name the builder targets, and supplies the readers the base
      // class uses to deserialize the request and the node requests.
      super(ConnectorSearchAction.ACTION_NAME,
        threadPool,
        clusterService,
        transportService,
        dataUploadService,
        null,
        actionFilters,
        null,
        bufferAllocatorService,
        ConnectorSearchRequest::new,
        ConnectorSearchNodeRequest::new,
        ConnectorSearchNodeResponse.class);
        this.settings = settings;
        this.virtualIndexService = virtualIndexService;
        this.indexNameResolver = indexNameExpressionResolver;
    }

    @Override
    protected ConnectorSearchResponse newResponse(ConnectorSearchRequest request,
                                               List<ConnectorSearchNodeResponse> nodeResponses,
                                               List<FailedNodeException> failedNodeExceptions) {
        // Failures stay in a separate list next to the successful node responses.
        return new ConnectorSearchResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
    }

    @Override
    protected ConnectorSearchNodeRequest newNodeRequest(ConnectorSearchRequest request) {
        return new ConnectorSearchNodeRequest(request);
    }

    @Override
    protected ConnectorSearchNodeResponse newNodeResponse(StreamInput in, DiscoveryNode discoveryNode) throws IOException {
      // The node argument is not used; the node identity is read from the stream by the base
      // response.
      return new ConnectorSearchNodeResponse(in);
    }

    protected ConnectorSearchNodeResponse nodeOperation(ConnectorSearchNodeRequest request) {
        return nodeOperation(request, null);
    }

    @Override
    protected ConnectorSearchNodeResponse nodeOperation(ConnectorSearchNodeRequest request, Task esTask) {
        // Built for the local node; the report is attached only after the task terminates.
        ConnectorSearchNodeResponse rsp = new ConnectorSearchNodeResponse(clusterService.localNode());
        SearchTask task;

        // Each call gets a new task, so concurrent node operations share no task state.
        task = request.createSearchTask();
        FederateNodeTask federateCancellableNodeTask = (FederateNodeTask)esTask;
        // Registers the task so that cancelling the enclosing Elasticsearch task reaches it. This
        // relies on esTask being a FederateNodeTask, which is the type both request classes'
        // createTask methods return.
        federateCancellableNodeTask.addCancelListener(task);


        try {
            // The context ties the task to the Elasticsearch task id and to this node's thread
            // pool, cluster, upload and buffer allocator services.
            task.initialize(new SearchTaskContext(esTask.getId(), threadPool, clusterService, dataUploadService, bufferAllocatorService,
                  virtualIndexService
                    , esTask));
            task.execute();
            // The task runs synchronously, so anything other than TERMINATED is an error
            if (task.getStatus() != FederateTask.Status.TERMINATED) {
                // Both branches throw, but only the failed case logs and chains the task's failure
                // as the cause.
                if (task.getStatus() != FederateTask.Status.FAILED) {
                    throw new NodeException(clusterService.localNode(), "Task is not yet completed");
                } else {

                    logger.warn("Task has failed", task.getFailure());
                    throw new NodeException(clusterService.localNode(), "Task has failed", task.getFailure());
                }
            }

            // Reached only when the status is TERMINATED.
            rsp.setTaskReport(task.getSearchReport());
            return rsp;
        } finally {
            // Runs on success and on any exception, including the NodeExceptions above, so the
            // task's resources are freed before the response or error leaves this method.
            task.release();
        }
    }

}
