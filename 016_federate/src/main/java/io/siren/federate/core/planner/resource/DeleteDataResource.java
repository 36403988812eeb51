/*
 * Describes data held on data nodes for one job and data id, and sends a request to delete it.
 * delete sends a DeleteDataRequest asynchronously and returns before any node answers. Each
 * per-node failure in the response, and any overall failure, is only logged as a warning.
 */
package io.siren.federate.core.planner.resource;

import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.action.data.delete.DeleteDataAction;
import io.siren.federate.core.action.data.delete.DeleteDataRequest;
import io.siren.federate.core.io.cache.DataId;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;

/**
 * Resource representing the cleanup of remote data on data nodes
 *
 */
public class DeleteDataResource extends Resource {

    private static final Logger logger = LogManager.getLogger(DeleteDataResource.class);

    /**
     * The job and data id identify what is removed. Equality and hashing also use them.
     */
    private final String jobId;
    private final DataId dataId;

    public DeleteDataResource(String id, String jobId, DataId dataId) {
        super(id);
        this.jobId = jobId;
        this.dataId = dataId;
    }

    @Override
    public boolean equals(Object obj) {
        // Adds jobId and dataId to the id check, so two resources with the same id but different
        // data are not equal.
        return super.equals(obj) && obj instanceof DeleteDataResource other && (Objects.equals(jobId, other.jobId) && Objects.equals(dataId, other.dataId));
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), jobId, dataId);
    }

    public DataId getDataId() {
        return dataId;
    }

    // delete the data for the current job
    public void delete(Client client) {
        // Logs at debug level only. The request below is sent without waiting for its result.
        logger.debug("[{}][{}] Sending delete data request", jobId, dataId);

        // The constructor receives the node filter "data:true", built from the data role name, so
        // the request goes to data-role nodes.
        DeleteDataRequest request = new DeleteDataRequest(DiscoveryNodeRole.DATA_ROLE.roleName() + ":" + true);
        request.setJobId(jobId).setDataId(dataId);
        // The listener runs later on a response thread, so callers cannot tell when the deletion
        // finished.
        client.execute(DeleteDataAction.INSTANCE, request, new ActionListener<>() {
            @Override
            public void onResponse(DataNodesResponse dataResponse) {
                // Each failed node is passed to onFailure, so every node failure is logged as its
                // own warning. Nothing is retried.
                if (dataResponse.hasFailures()) {
                    for (FailedNodeException e : dataResponse.failures()) {
                        onFailure(e);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // The message carries the job and data id so the warnings can be matched to the
                // debug line above.
                String message = String.format("[%s][%s] Delete data entry failed", jobId, dataId);
                logger.warn(message, e);
            }
        });
    }
}
