/*
 * Runs a connector search task on cluster nodes and gathers the per-node results into a
 * ConnectorSearchResponse, together with the cluster name and any node failures. Each node request
 * carries a ConnectorTask. nodeOperation attaches that task to the Elasticsearch task, gives it a
 * context built from this node's services and runs it. It then turns any final state other than
 * TERMINATED into a ConnectorException. The task is released on every path out of nodeOperation.
 */
package io.siren.federate.connector.search3;

import io.siren.federate.connector.task.ConnectorTask;
import io.siren.federate.connector.task.ConnectorTaskContext;
import io.siren.federate.connector.virtualindex.VirtualIndexService;
import io.siren.federate.core.action.nodes.ConnectorException;
import io.siren.federate.core.action.nodes.FederateCancellableTask;
import io.siren.federate.core.action.nodes.FederateNodesAction;
import io.siren.federate.core.bytes.BufferAllocatorService;
import io.siren.federate.core.task.FederateTask;
import io.siren.federate.core.upload.DataUploadService;

import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TransportConnectorSearchAction extends FederateNodesAction<ConnectorSearchRequest, ConnectorSearchResponse, ConnectorSearchNodeRequest, ConnectorSearchNodeResponse>
{

    /**
     * Kept so that each task context receives the node settings.
     */
    private final Settings settings;

    /**
     * Passed into every ConnectorTaskContext built in nodeOperation.
     */
    private final VirtualIndexService virtualIndexService;

    @Inject
    public TransportConnectorSearchAction(
            final Settings settings,
            final ThreadPool threadPool,
            final ClusterService clusterService,
            final TransportService transportService,
            final DataUploadService dataUploadService,
            final ActionFilters actionFilters,
            final IndexNameExpressionResolver indexNameExpressionResolver,
            final BufferAllocatorService bufferAllocatorService,
            final VirtualIndexService virtualIndexService)
    {
        // Registers under the internal action name. The constructor references are used to build
        // the cluster-level request and the per-node requests.
        super(settings, "cluster:internal/federate/task/connector-search", threadPool, clusterService, transportService,
                dataUploadService, null, actionFilters, indexNameExpressionResolver,
                null, bufferAllocatorService, ConnectorSearchRequest::new, ConnectorSearchNodeRequest::new,
                ConnectorSearchNodeResponse.class);
        this.settings = settings;
        this.virtualIndexService = virtualIndexService;
    }

    @Override
    protected ConnectorSearchResponse newResponse(final ConnectorSearchRequest request, final List<ConnectorSearchNodeResponse> nodeResponses, final List<FailedNodeException> failures)
    {
        // Joins the successful node responses and the failed nodes into a single response labelled
        // with this cluster's name.
        return new ConnectorSearchResponse(clusterService.getClusterName(), nodeResponses, failures);
    }

    @Override
    protected ConnectorSearchNodeRequest newNodeRequest(final String nodeId, final ConnectorSearchRequest request)
    {
        // Each node receives the whole cluster request, tagged with its own node id.
        return new ConnectorSearchNodeRequest(nodeId, request);
    }

    @Override
    protected ConnectorSearchNodeResponse newNodeResponse()
    {
        return new ConnectorSearchNodeResponse();
    }

    @Override
    protected ConnectorSearchNodeResponse nodeOperation(final ConnectorSearchNodeRequest request)
    {
        // Forwards to the two-argument form with null in place of the Elasticsearch task.
        return nodeOperation(request, null);
    }

    @Override
    protected ConnectorSearchNodeResponse nodeOperation(
            final ConnectorSearchNodeRequest request,
            final Task esTask)
    {
        // The response is tied to the local node up front, and the task result is added only after
        // a successful run.
        ConnectorSearchNodeResponse rsp = new ConnectorSearchNodeResponse(clusterService.localNode());
        ConnectorTask task = request.getTask();
        
        // The Elasticsearch task must be a FederateCancellableTask; any other type fails this cast
        // with a ClassCastException before the try block is entered.
        FederateCancellableTask federateCancellableTask = (FederateCancellableTask) esTask;
        federateCancellableTask.attachTask(task);

        try
        {
            // The context has to be set before execute, because it is how the task reaches the
            // client, services and Elasticsearch task of this node.
            task.setContext(new ConnectorTaskContext(
                    settings,
                    threadPool,
                    clusterService,
                    client,
                    indexNameExpressionResolver,
                    queryService,
                    virtualIndexService,
                    esTask
                    ));

            task.execute();

            // There are three outcomes. TERMINATED returns the result. FAILED throws with the
            // task's own failure as the cause. Any other state, for example one not yet finished,
            // throws "Task is not yet completed".
            if (task.getState() != FederateTask.State.TERMINATED)
            {
                if (task.getState() == FederateTask.State.FAILED)
                {
                    logger.warn("Task has failed", task.getFailure());
                    // The failure is logged on this node before being rethrown as a
                    // ConnectorException that names the local node.
                    throw new ConnectorException(clusterService.localNode(), "Task has failed", task.getFailure());
                }
                else
                {
                    throw new ConnectorException(clusterService.localNode(), "Task is not yet completed");
                }
            }
            rsp.setResult(task.getResult());
            return rsp;
        }
        finally
        {
            // Runs on success, on both ConnectorException paths and on any exception from
            // setContext or execute, so the task is released exactly once per call.
            task.release();
        }
    }

}
