/*
 * Represents a job's cleanup as a resource. When cleanup is called, it asks the cluster to clean
 * that one job. The request is sent asynchronously with a timeout read from the cluster settings,
 * and outcomes are only logged: each per-node failure with its node id, and a failure of the whole
 * request once.
 */
package io.siren.federate.core.planner.lock;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.job.CleanJobResponse;
import io.siren.federate.core.action.job.CleanJobsRequestBuilder;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.service.ClusterService;

/**
 * Cleans job content in the cluster.
 *
 * @see ResourceId.JobResourceId
 * @see Resource
 */
public class JobCleanupResource extends Resource {

    private static final Logger LOGGER = LogManager.getLogger(JobCleanupResource.class);

    private final String jobId;

    public JobCleanupResource(String id, String jobId) {
        super(id);
        this.jobId = jobId;
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal only when their ids match and both hold the same job id.
        return super.equals(obj)
                && obj instanceof JobCleanupResource other
                && Objects.equals(jobId, other.jobId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), jobId);
    }

    /**
     * Sends a request to clean the job on the cluster nodes
     *
     * @param client         the client
     * @param clusterService the cluster service providing the timeout
     */
    public void cleanup(Client client, ClusterService clusterService) {
        // Each request carries a single job id. The timeout comes from FederateActionSettings for
        // the given cluster service.
        final CleanJobsRequestBuilder cleanJobRequestBuilder = new CleanJobsRequestBuilder(client);
        cleanJobRequestBuilder.setJobIds(this.jobId);
        cleanJobRequestBuilder.setTimeout(FederateActionSettings.getTimeout(clusterService));
        cleanJobRequestBuilder.execute(new ActionListener<CleanJobResponse>() {

            @Override
            public void onResponse(CleanJobResponse cleanJobResponse) {
                // The warn-level check comes first, so the failure list is not walked when
                // warnings are disabled.
                if (LOGGER.isWarnEnabled() && cleanJobResponse.hasFailures()) {
                    for (FailedNodeException e : cleanJobResponse.failures()) {
                        LOGGER.warn(String.format("Unable to fully clean job %s on node %s", jobId, e.nodeId()), e);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                LOGGER.warn(() -> "Unable to fully clean job " + jobId, e);
            }

        });
    }
}
