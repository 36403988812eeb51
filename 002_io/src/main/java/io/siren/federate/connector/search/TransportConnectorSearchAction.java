/*
 * Runs a connector search across nodes. The base class turns each ConnectorSearchRequest into a
 * ConnectorSearchNodeRequest per node and collects the results into a ConnectorSearchResponse. On
 * each node, executeOnNodeWithTask builds a SearchJob from the node request and attaches it to the
 * Elasticsearch task. It then initializes the job with a context of cluster services and runs it.
 * The job must finish in the TERMINATED state, or the call throws. The report is taken on success,
 * and the job is released on every exit path. The remaining protected methods only forward to
 * those that do the work.
 */
package io.siren.federate.connector.search;

import io.siren.federate.connector.search2.SearchJob;
import io.siren.federate.connector.search2.SearchTaskContext;
import io.siren.federate.connector.virtualindex2.VirtualIndexService;
import io.siren.federate.core.upload.DataUploadService;
import io.siren.federate.core.memory.BufferAllocatorService;
import io.siren.federate.core.action.task.FederateCancellableTask;
import io.siren.federate.core.action.task.TaskException;
import io.siren.federate.core.task.TransportNodesTaskAction;
import io.siren.federate.core.task.FederateTask;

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

public class TransportConnectorSearchAction
        extends
        TransportNodesTaskAction<ConnectorSearchRequest, ConnectorSearchResponse,
        ConnectorSearchNodeRequest, ConnectorSearchNodeResponse> {

  private final Settings settings;
  private final VirtualIndexService virtualIndexService;
  private final IndexNameExpressionResolver indexNameExpressionResolver;

  @Inject
  public TransportConnectorSearchAction(Settings settings, ThreadPool threadPool, ClusterService clusterService,
          TransportService transportService, DataUploadService dataUploadService,
          ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
          BufferAllocatorService bufferAllocatorService, VirtualIndexService virtualIndexService) {

    // Hands the base class the action name, the request and node-request constructors used for
    // deserialization, and the node response class.
    super(ConnectorSearchAction.NAME, threadPool, clusterService, transportService, dataUploadService, null, actionFilters, null,
            bufferAllocatorService, ConnectorSearchRequest::new, ConnectorSearchNodeRequest::new, ConnectorSearchNodeResponse.class);

    this.settings = settings;
    this.virtualIndexService = virtualIndexService;
    this.indexNameExpressionResolver = indexNameExpressionResolver;
  }

  @Override
  protected ConnectorSearchResponse createResponse(ConnectorSearchRequest request,
          List<ConnectorSearchNodeResponse> nodeResponses, List<FailedNodeException> failedNodeExceptions) {

    // The cluster name comes from the local cluster service, and the request argument is not used
    // in building the response.
    return new ConnectorSearchResponse(clusterService.getClusterName(), nodeResponses, failedNodeExceptions);
  }

  protected ConnectorSearchNodeRequest buildNodeRequest(ConnectorSearchRequest request) {

    return new ConnectorSearchNodeRequest(request);
  }

  protected ConnectorSearchNodeResponse buildNodeResponse() {

    return new ConnectorSearchNodeResponse();
  }

  protected ConnectorSearchNodeResponse executeOnNode(ConnectorSearchNodeRequest request) {

    return executeOnNodeWithTask(request, null);
  }

  protected ConnectorSearchNodeResponse executeOnNodeWithTask(ConnectorSearchNodeRequest request, Task esTask) {

    // The response is tagged with the local node and receives a report only on the success path.
    final ConnectorSearchNodeResponse rsp = new ConnectorSearchNodeResponse(clusterService.localNode());

    final SearchJob task = request.createSearchTask();

    FederateCancellableTask federateCancellableTask = (FederateCancellableTask) esTask;
    // ConnectorSearchNodeRequest.createTask makes the node task a FederateCancellableTask, which
    // is what allows this cast for a task coming from nodeOperation.
    federateCancellableTask.setTask(task);

    try {
      // Beyond the injected services, the context also receives the Elasticsearch task and the
      // inherited queryService and threadPool.
      task.initialize(new SearchTaskContext(settings, threadPool, clusterService, dataUploadService,
              indexNameExpressionResolver, queryService, virtualIndexService, esTask));

      // After execute returns, its final state decides the outcome. TERMINATED yields the report,
      // FAILED is logged and rethrown with its failure as the cause, and any other state is
      // reported as not completed.
      task.execute();

      if (task.getState() != FederateTask.TaskState.TERMINATED) {
        if (task.getState() != FederateTask.TaskState.FAILED) {
          throw new TaskException(clusterService.localNode(), "Task is not yet completed");
        } else {
          logger.warn("Task has failed", task.getFailure());

          throw new TaskException(clusterService.localNode(), "Task has failed", task.getFailure());
        }
      }

      // The report is read only after the TERMINATED check has passed.
      rsp.setTaskReport(task.getReport());

      return rsp;
    }
    finally {
      // Runs whether the job succeeded, failed or threw during initialize or execute. On success
      // it runs only after getReport has been read.
      task.release();
    }
  }

  @Override
  protected ConnectorSearchNodeResponse nodeOperation(ConnectorSearchNodeRequest request, Task task) {

    // This is the override that receives the node's task, so the cast in executeOnNodeWithTask
    // works on this path.
    return executeOnNodeWithTask(request, task);
  }

  protected ConnectorSearchNodeResponse nodeOperation(ConnectorSearchNodeRequest request) {

    return executeOnNode(request);
  }

  /**
   * Forwards to buildNodeResponse, which returns a response with no node and no report set.
   */
  protected ConnectorSearchNodeResponse newNodeResponse() {

    return buildNodeResponse();
  }

  protected ConnectorSearchNodeRequest newNodeRequest(ConnectorSearchRequest request) {

    return buildNodeRequest(request);
  }

  @Override
  protected ConnectorSearchResponse newResponse(ConnectorSearchRequest request,
          List<ConnectorSearchNodeResponse> nodeResponses, List<FailedNodeException> failedNodeExceptions) {

    // Forwards to createResponse, so any change to how results are gathered belongs there.
    return createResponse(request, nodeResponses, failedNodeExceptions);
  }
}
