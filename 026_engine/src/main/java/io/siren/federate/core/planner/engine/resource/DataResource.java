/*
 * A resource for one piece of a job's data, with equality based on its resource id, job id and
 * data id. deleteData asks the cluster's data nodes to delete that data. The request is
 * asynchronous and its outcome is only logged, so callers get no result back.
 */
package io.siren.federate.core.planner.engine.resource;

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

public class DataResource extends Resource {

    private static final Logger logger = LogManager.getLogger(DataResource.class);

    private final String jobId;
    private final DataId dataId;

    public DataResource(String id, String jobId, DataId dataId) {
        super(id);
        this.jobId = jobId;
        this.dataId = dataId;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when the base id matches and the job id and data id match as well; hashCode
        // combines the same three values.
        return super.equals(obj)
                && obj instanceof DataResource
                && (Objects.equals(jobId, ((DataResource) obj).jobId)
                && Objects.equals(dataId, ((DataResource) obj).dataId));
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), jobId, dataId);
    }

    public DataId getDataId() {
        return dataId;
    }

    public void deleteData(Client client) {
        logger.debug("[{}][{}] Sending delete data request", jobId, dataId);
        // The node filter picks nodes that have the data role, since the role name is joined with
        // ":true".
        DeleteDataRequest request = new DeleteDataRequest(DiscoveryNodeRole.DATA_ROLE.roleName() + ":true");
        request.setJobId(jobId).setDataId(dataId);
        // Returns at once without waiting for the response. A failure produces a warning and
        // nothing else.
        client.execute(DeleteDataAction.INSTANCE, request,
                new ActionListener<DataNodesResponse>() {
                    @Override
                    public void onResponse(DataNodesResponse deleteDataResponse) {
                        // Each node that reported a failure goes through onFailure, so a partial
                        // failure logs one warning per failed node.
                        if (deleteDataResponse.hasFailures()) {
                            for (FailedNodeException failure : deleteDataResponse.failures()) {
                                onFailure(failure);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        String message = String.format("[%s][%s] Garbage collection failed", jobId, dataId);
                        logger.warn(message, exception);
                    }
                }
        );
    }

}
