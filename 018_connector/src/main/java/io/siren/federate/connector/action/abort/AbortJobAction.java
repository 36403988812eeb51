/*
 * Cancels a connector job across the cluster by sending one node request to each targeted node and
 * merging their replies. newNodeRequest copies the job id and type onto each node's request. Each
 * node runs nodeOperation on the "federate.connector.jobs" executor, which asks the local
 * JobService to cancel the job and reports the resulting status with the local node's identity.
 * newResponse joins the successes and the per-node failures into one JobStatusResponse.
 */
package io.siren.federate.connector.action.abort;

import io.siren.federate.connector.action.jobs.shared.JobNodeRequest;
import io.siren.federate.connector.action.jobs.shared.JobNodeResponse;
import io.siren.federate.connector.action.jobs.shared.JobNodesRequest;
import io.siren.federate.connector.action.jobs.shared.JobStatusResponse;
import io.siren.federate.connector.jobs.JobService;
import io.siren.federate.connector.jobs.JobStatus;
import io.siren.federate.connector.jobs.JobType;

import java.util.List;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class AbortJobAction
        extends TransportNodesAction<JobNodesRequest, JobStatusResponse, JobNodeRequest, JobNodeResponse> {

    /**
     * Node-local job registry; nodeOperation cancels through it, so each node only touches jobs it
     * tracks itself.
     */
    private final JobService jobService;

    @Inject
    public AbortJobAction(final Settings settings, final TransportService transportService,
                          final ClusterService clusterService, final ThreadPool threadPool,
                          final ActionFilters actionFilters,
                          final IndexNameExpressionResolver indexNameExpressionResolver,
                          final JobService jobService) {
        // Node requests are read back with JobNodeRequest::new, and node work runs on the named
        // executor rather than the transport thread.
        super(settings, "cluster:admin/federate/connector/jobs/abort", threadPool, clusterService, transportService,
                actionFilters, indexNameExpressionResolver, JobNodesRequest::new, JobNodeRequest::new,
                "federate.connector.jobs", JobNodeResponse.class);

        this.jobService = jobService;
    }

    @Override
    protected JobStatusResponse newResponse(final JobNodesRequest request,
                                            final List<JobNodeResponse> getJobNodeResponses,
                                            final List<FailedNodeException> failures) {
        // A failing node does not fail the whole call; its failure travels next to the successes,
        // tagged with the cluster name and the original job id and type.
        return new JobStatusResponse(this.clusterService.getClusterName(), getJobNodeResponses, failures,
                                     request.getJobId(), request.getJobType());
    }

    @Override
    protected JobNodeRequest newNodeRequest(final String nodeId, final JobNodesRequest request) {
        return new JobNodeRequest(nodeId, request.getJobId(), request.getJobType());
    }

    @Override
    protected JobNodeResponse newNodeResponse() {
        return new JobNodeResponse();
    }

    @Override
    protected JobNodeResponse nodeOperation(final JobNodeRequest request) {
        final String jobId = request.getJobId();
        final JobType jobType = request.getJobType();

        try {
            final JobStatus jobStatus = jobService.cancelJob(jobId, jobType);

            return new JobNodeResponse(this.transportService.getLocalNode(), jobId, jobType, jobStatus);
        } catch (final Exception e) {
            // Any exception from cancelJob becomes a node failure; the {} placeholder is filled
            // with jobId so the message names the job.
            throw new ElasticsearchException("The attempt to abort the job {} failed.", e, jobId);
        }
    }
}
