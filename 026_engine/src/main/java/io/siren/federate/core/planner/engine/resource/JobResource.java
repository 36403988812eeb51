/*
 * A resource for a whole job, whose id is "JobResource-" followed by the job id, so job j1 gets id
 * JobResource-j1. clean sends an asynchronous clean-jobs request for that job and only logs
 * problems.
 */
package io.siren.federate.core.planner.engine.resource;

import io.siren.federate.core.action.job.CleanJobAction;
import io.siren.federate.core.action.job.CleanJobsRequestBuilder;
import io.siren.federate.core.action.job.CleanJobResponse;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.client.internal.Client;

public class JobResource extends Resource {

    private static final Logger logger = LogManager.getLogger(JobResource.class);

    private final String jobId;

    public JobResource(String jobId) {
        super("JobResource-" + jobId);
        this.jobId = jobId;
    }

    @Override
    public boolean equals(Object obj) {
        // The base check already compares the prefixed id; the job id is compared again as well.
        return super.equals(obj) && obj instanceof JobResource &&
                Objects.equals(jobId, ((JobResource) obj).jobId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), jobId);
    }

    public void clean(Client client) {
        CleanJobsRequestBuilder cleanJobRequestBuilder = new CleanJobsRequestBuilder(client);
        cleanJobRequestBuilder.setJobIds(jobId);
        cleanJobRequestBuilder.execute(new ActionListener<CleanJobResponse>() {
            @Override
            public void onResponse(CleanJobResponse response) {
                // Checking that warn is enabled first skips the loop when warnings are off. Each
                // failed node is logged with its node id.
                if (logger.isWarnEnabled() && response.hasFailures()) {
                    for (FailedNodeException failure : response.failures()) {
                        logger.warn(String.format("Unable to fully clean job %s on node %s", jobId, failure.nodeId()), failure);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // The Supplier builds the message only if the warning is actually logged.
                logger.warn((Supplier<?>) () -> "Unable to fully clean job " + jobId, e);
            }
        });
    }
}
