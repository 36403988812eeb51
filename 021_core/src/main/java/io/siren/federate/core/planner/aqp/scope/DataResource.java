package io.siren.federate.core.planner.aqp.scope;

import io.siren.federate.core.action.data.DataNodesResponse;
import io.siren.federate.core.action.data.delete.DeleteDataAction;
import io.siren.federate.core.action.data.delete.DeleteDataRequestBuilder;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.aqp.response.TaskNode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.tasks.TaskId;

/**
 * Data staged on the nodes by a job, and the task that produces it when there is one.
 */
public class DataResource extends ScopedResource<DataId> {

    private static final Logger LOGGER = LogManager.getLogger(DataResource.class);

    private final String jobId;
    private final TaskNode taskNode;

    public DataResource(DataId id, String jobId) {
        this(id, jobId, null);
    }

    public DataResource(DataId id, String jobId, TaskNode taskNode) {
        super(id);
        this.jobId = jobId;
        this.taskNode = taskNode;
    }

    public String getJobId() {
        return jobId;
    }

    public TaskNode getTaskNode() {
        return taskNode;
    }

    /**
     * Deletes the staged data from the nodes. Failures are only logged.
     */
    public void release(Client client, TaskId parentTaskId, TimeValue timeout) {
        DeleteDataRequestBuilder builder = new DeleteDataRequestBuilder(client, DeleteDataAction.INSTANCE)
                .setJobId(jobId)
                .setDataId(getId());
        builder.request().setParentTask(parentTaskId);
        builder.request().timeout(timeout);
        builder.execute(new ActionListener<DataNodesResponse>() {
            @Override
            public void onResponse(DataNodesResponse response) {
                LOGGER.debug("[{}] Data {} deleted", jobId, getId());
            }

            @Override
            public void onFailure(Exception e) {
                LOGGER.warn(() -> String.format("[%s] Unable to delete the data %s", jobId, getId()), e);
            }
        });
    }
}
