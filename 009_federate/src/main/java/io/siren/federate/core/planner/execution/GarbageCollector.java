/*
 * Deletes the intermediate data an ActionNode produced once ActionNode.release finds that no
 * parent still holds it. collectGarbage reads the node's job id and optional data output id and,
 * if an id is present, sends a DeleteDataRequest asynchronously. The listener only logs failures,
 * so deletion errors never reach the running query.
 */
package io.siren.federate.core.planner.execution;

import io.siren.federate.core.action.data.DataResponse;
import io.siren.federate.core.action.data.delete.DeleteDataAction;
import io.siren.federate.core.action.data.delete.DeleteDataRequest;
import io.siren.federate.core.common.data.DataId;
import io.siren.federate.core.planner.rel.ElasticsearchNode;

import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.logging.Loggers;

/**
 * This class cleans unused data
 */
public class GarbageCollector {

    private final Client client;

    private final Logger logger;

    /**
     * Creates a garbage collector
     *
     * @param client garbage collector client
     */
    public GarbageCollector(Client client, Logger parentLogger) {
        this.client = client;
        // Logs under the parent logger's name with a -gc suffix.
        this.logger = Loggers.getLogger(parentLogger, "-gc");
    }

    /**
     * Collect data not used anymore by this action node
     *
     * @param actionNode action node to clean
     */
    public void collectGarbage(ActionNode actionNode) {
        String jobId = actionNode.getJobId();
        ElasticsearchNode rel = actionNode.getRelNode();

        // data produced by this node
        Optional<DataId> dataOutputId = rel.getDataOutputId();

        // query node delete request
        dataOutputId.ifPresent(dataId -> sendDeleteRequest(jobId, dataId));
    }

    private void sendDeleteRequest(String jobId, DataId dataId) {
        logger.debug("[{}][{}] Sending delete data request", jobId, dataId);
        // The argument has the Elasticsearch node-selector form role:true, built from the data
        // role name.
        DeleteDataRequest request = new DeleteDataRequest(DiscoveryNode.Role.DATA.getRoleName() + ":true");
        request.setJobId(jobId).setDataId(dataId);
        client.execute(DeleteDataAction.INSTANCE, request, new ActionListener() {
            // Every per-node failure in a response is logged separately through onFailure.
            public void handleResponse(DataResponse dataResponse) {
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
            public void onResponse(Object r) {
                // The listener is raw, so the response arrives as Object and is cast to the
                // expected DataResponse.
                handleResponse((DataResponse) r);
            }
        });
    }
}
