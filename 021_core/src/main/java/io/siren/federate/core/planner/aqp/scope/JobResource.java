/*
 * Holds a job's id and the task that owns it under a scoped resource key, and releases the job by
 * sending a clean request for that one job id to the Federate data nodes. The clean is
 * asynchronous: release returns at once, and its listener only logs the outcome, so a caller never
 * learns whether cleaning worked.
 */
package io.siren.federate.core.planner.aqp.scope;

import io.siren.federate.core.action.InternalActionSettings;
import io.siren.federate.core.action.job.CleanJobResponse;
import io.siren.federate.core.action.job.CleanJobsRequestBuilder;
import io.siren.federate.core.common.FederateNodes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.tasks.TaskId;

/**
 * A job, whose buffers and staged data live on the Federate data nodes until the job is cleaned.
 */
public class JobResource extends ScopedResource<String> {

    private static final Logger LOGGER = LogManager.getLogger(JobResource.class);

    private final String jobId;
    private final TaskId taskId;

    public JobResource(String id, String jobId, TaskId taskId) {
        super(id);
        this.jobId = jobId;
        this.taskId = taskId;
    }

    public String getJobId() {
        return jobId;
    }

    public TaskId getTaskId() {
        return taskId;
    }

    /**
     * Asks every Federate data node to clean the job. Failures are only logged.
     */
    public void release(Client client, ClusterService clusterService) {
        // The node ids are read from the cluster service on each call, so the request goes to the
        // data nodes known at release time, not to those known when the job started.
        CleanJobsRequestBuilder builder = new CleanJobsRequestBuilder(client)
                .setNodeIds(FederateNodes.getFederateDataNodeIds(clusterService))
                .setJobIds(jobId)
                .setTimeout(InternalActionSettings.resolveTimeout(clusterService));
        // Setting the parent task makes the clean request a child of the job's task in the task
        // framework.
        builder.request().setParentTask(taskId);
        builder.execute(new ActionListener<CleanJobResponse>() {
            @Override
            public void onResponse(CleanJobResponse response) {
                LOGGER.debug("[{}] Job cleaned", jobId);
            }

            @Override
            public void onFailure(Exception e) {
                LOGGER.warn(() -> String.format("[%s] Unable to clean the job", jobId), e);
            }
        });
    }
}
