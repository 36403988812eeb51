/*
 * Tracks one cached data entry of a job as a resource and can ask the data nodes to delete it.
 * Each instance holds the job id, the data id and, when built with the four-argument public
 * constructor, a task node. Equality adds these three fields to the id check of the base class.
 * Deletion is asynchronous: delete returns once the request is sent, and failures are only logged.
 */
package io.siren.federate.core.planner.lock;

import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.action.data.delete.DeleteDataAction;
import io.siren.federate.core.action.data.delete.DeleteDataRequest;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.nodes.FederateNodes;
import io.siren.federate.core.planner.report.TaskNode;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.TimeValue;

/**
 * Internal representation of a data entry stored on the cluster nodes
 *
 * @see ResourceId.DataResourceId
 * @see Resource
 */
public class DataResource extends Resource {

    private static final Logger LOGGER = LogManager.getLogger(DataResource.class);

    private final String jobId;
    private final DataId dataId;
    /**
     * Empty for resources built without a task node; getTaskNode then throws.
     */
    private final Optional<TaskNode> taskNode;

    public DataResource(String id, String jobId, DataId dataId) {
        this(id, jobId, dataId, Optional.empty());
    }

    public DataResource(String id, String jobId, DataId dataId, TaskNode taskNode) {
        this(id, jobId, dataId, Optional.of(taskNode));
    }

    private DataResource(String id, String jobId, DataId dataId, Optional<TaskNode> taskNode) {
        super(id);
        this.jobId = jobId;
        this.dataId = dataId;
        this.taskNode = taskNode;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof DataResource other
                && (Objects.equals(jobId, other.jobId) && Objects.equals(dataId, other.dataId) && Objects.equals(taskNode, other.taskNode));
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), jobId, dataId, taskNode);
    }

    public DataId getDataId() {
        return dataId;
    }

    /**
     * Sends a request to delete the data entry
     *
     * @param client  the client
     * @param timeout timeout value
     */
    public void delete(Client client, TimeValue timeout) {
        LOGGER.debug("[{}][{}] Sending delete data request", jobId, dataId);
        // The request targets nodes through FederateNodes.dataNodeAttribute, carries the given
        // timeout, and names the entry by job id and data id.
        DeleteDataRequest request = new DeleteDataRequest(FederateNodes.dataNodeAttribute);
        request.timeout(timeout);
        request
                .setJobId(jobId)
                .setDataId(dataId);

        client.execute(DeleteDataAction.INSTANCE, request, new ActionListener<DataNodesResponse>() {

            @Override
            public void onResponse(DataNodesResponse dataResponse) {
                // A response can arrive normally and still report per-node failures. Each one is
                // passed to onFailure and logged as its own warning. Nothing is retried or
                // rethrown.
                if (dataResponse.hasFailures()) {
                    for (FailedNodeException e : (List<FailedNodeException>) (List) dataResponse.failures()) {
                        onFailure(e);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                final String message = String.format("[%s][%s] Delete data entry failed", jobId, dataId);
                LOGGER.warn(message, e);
            }

        });
    }

    public TaskNode getTaskNode() {
        // Throws IllegalStateException if the resource was created without a task node.
        return taskNode.orElseThrow(() -> new IllegalStateException("TaskNode should be available for AQP calls"));
    }

}
