/*
 * Resource for one job, which can ask the cluster to clean that job up. clean builds a request for
 * the single job id and runs it asynchronously. The listener logs a warning for each node that
 * failed, or for the whole call when it fails. Nothing is retried and clean returns before any
 * node answers.
 */
package io.siren.federate.core.planner.resource;

import io.siren.federate.core.action.job.CleanJobsRequestBuilder;
import io.siren.federate.core.action.job.CleanJobResponse;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.client.internal.Client;

/**
 * Resource representing the cleanup of a job.
 *
 */
public class JobCleanupResource extends Resource {

    private static final Logger logger = LogManager.getLogger(JobCleanupResource.class);

    private final String jobId;

    public JobCleanupResource(String jobId) {
        // The id is the job id with a prefix. For example, job "42" gives "JobResource-42".
        super("JobResource-" + jobId);
        this.jobId = jobId;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof JobCleanupResource other && Objects.equals(jobId, other.jobId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), jobId);
    }

    // clean the job on the nodes, logging the nodes where it failed
    public void clean(Client client) {
        CleanJobsRequestBuilder cleanJobRequestBuilder = new CleanJobsRequestBuilder(client);
        cleanJobRequestBuilder.setJobIds(jobId);
        // Asynchronous, so clean returns before the cleanup finishes.
        cleanJobRequestBuilder.execute(new ActionListener<>() {
            @Override
            public void onResponse(CleanJobResponse cleanJobResponse) {
                // The warn-enabled check skips the failure loop and the string formatting when
                // warnings are off.
                if (logger.isWarnEnabled() && cleanJobResponse.hasFailures()) {
                    for (FailedNodeException e : cleanJobResponse.failures()) {
                        logger.warn(String.format("Unable to fully clean job %s on node %s", jobId, e.nodeId()), e);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // The Supplier cast selects the lazy logging overload, so the message is only
                // built when the warning is logged.
                logger.warn((Supplier<String>) () -> "Unable to fully clean job " + jobId, e);
            }
        });
    }
}
