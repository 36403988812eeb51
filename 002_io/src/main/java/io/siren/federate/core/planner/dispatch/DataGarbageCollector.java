/*
 * Sends a request to delete the data output of a finished task and logs any failure as a warning,
 * without retrying or passing it on to the caller. collectGarbage reads the job id and the
 * relation's optional data output id, and sends nothing when no output id is present. The delete
 * goes out asynchronously through the client, so collectGarbage returns before the deletion
 * completes.
 */
package io.siren.federate.core.planner.dispatch;

import io.siren.federate.core.job.DataResponse;
import io.siren.federate.core.action.delete.DeleteAction;
import io.siren.federate.core.action.delete.DeleteRequest2;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchRel;
import io.siren.federate.core.planner.task.TaskNode;

import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;
import org.elasticsearch.common.logging.Loggers;

/**
 * Deletes the data output of a task on the data nodes
 */
public class DataGarbageCollector {

    private final Client client;
    private final Logger logger;

    public DataGarbageCollector(Client client, Logger parentLogger) {
        this.client = client;
        // A child logger with a "-gc" suffix, so these messages can be told apart from the parent
        // logger's.
        this.logger = Loggers.getLogger(parentLogger, "-gc");
    }

    public void collectGarbage(TaskNode taskNode) {
        String jobId = taskNode.getJobId();
        ElasticsearchRel rel = taskNode.getRelation();

        Optional<DataId> dataOutputId = rel.getDataOutputId();
        dataOutputId.ifPresent(dataId -> deleteData(jobId, dataId));
    }

    private void deleteData(String jobId, DataId dataId) {
        logger.debug("[{}][{}] Sending delete data request", jobId, dataId);
        // The argument is the data role name joined with ":true", the Elasticsearch node-selector
        // form that matches nodes holding the data role.
        DeleteRequest2 request = new DeleteRequest2(DiscoveryNodeRole.DATA_ROLE.roleName() + ":true");
        request.setJobId(jobId).setDataId(dataId);
        client.execute(DeleteAction.INSTANCE, request, new ActionListener<DataResponse>() {
            @Override
            public void onResponse(DataResponse dataResponse) {
                // A response can arrive normally yet still carry per-node failures. Each one is
                // passed through onFailure so it is logged as its own warning.
                if (dataResponse.hasFailures()) {
                    for (FailedNodeException e : dataResponse.failures()) {
                        onFailure(e);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // The message is formatted up front because the exception is passed as the
                // throwable argument of warn, not as a placeholder value.
                String message = String.format("[%s][%s] Garbage collection failed", jobId, dataId);
                logger.warn(message, e);
            }
        });
    }
}
