/*
 * Deletes the intermediate data that a finished task wrote, but only when the task's plan node
 * declares a data output id. collect reads the job id and the optional output id from the task's
 * plan node. deleteData then sends an asynchronous BulkWriteRequest for that job and data id
 * through the client. Failures are only logged as warnings, whether they are per-node failures in
 * the response or a failure of the whole request. Nothing is returned or rethrown to the caller.
 */
package io.siren.federate.core.planner.execution;

import io.siren.federate.core.action.data.BulkWriteResponse;
import io.siren.federate.core.action.data.delete.BulkWriteAction;
import io.siren.federate.core.action.data.delete.BulkWriteRequest;
import io.siren.federate.core.data.id.DataId;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchRelNode;
import io.siren.federate.core.planner.dispatch.TaskNode;

import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.logging.Loggers;

public class DataGarbageCollector {

  private final Client client;
  private final Logger logger;

  public DataGarbageCollector(Client client, Logger parentLogger) {
    this.client = client;
    // A logger derived from the parent logger with the "-gc" suffix, so collection messages are
    // kept apart from the caller's own.
    this.logger = Loggers.getLogger(parentLogger, "-gc");
  }

  public void collect(TaskNode taskNode) {
    String jobId = taskNode.getJobId();
    ElasticsearchRelNode rel = taskNode.getPlanRel();
    Optional<DataId> dataOutputId = rel.getDataOutputId();
    // An empty Optional means the plan node produced no stored data, so no request is sent.
    dataOutputId.ifPresent(dataId -> deleteData(jobId, dataId));
  }

  private void deleteData(String jobId, DataId dataId) {
    logger.debug("[{}][{}] Sending delete data request", jobId, dataId);

    // The argument is the data role name followed by ":true", the node filter form Elasticsearch
    // uses to pick nodes that hold the data role.
    BulkWriteRequest request = new BulkWriteRequest(DiscoveryNode.Role.DATA.getRoleName() + ":true");
    request.setJobId(jobId).setDataId(dataId);
    // Returns at once; the deletion outcome is only observed in this listener.
    client.execute(BulkWriteAction.INSTANCE, request, new ActionListener<BulkWriteResponse>() {

      // Each per-node failure is passed through onFailure, so it is logged exactly like a failure
      // of the whole request.
      public void handleResponse(BulkWriteResponse dataResponse) {
        if (dataResponse.hasFailures()) {
          for (FailedNodeException e : dataResponse.failures()) {
            onFailure(e);
          }
        }
      }

      @Override
      public void onFailure(Exception e) {
        String message = String.format("[%s][%s] Garbage collection failed", jobId, dataId);
        logger.warn(message, e);
      }

      @Override
      public void onResponse(BulkWriteResponse response) {
        handleResponse(response);
      }
    });
  }
}
