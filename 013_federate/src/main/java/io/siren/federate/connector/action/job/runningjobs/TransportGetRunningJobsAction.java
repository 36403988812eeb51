/*
 * Runs the running-jobs listing as a nodes action: the request fans out to the selected nodes,
 * each node asks its local JobService for the jobs of the requested type, and the answers are
 * merged into one RunningJobsResponse. newNodeRequest turns the cluster request into a per-node
 * request, and nodeOperation answers it on the receiving node. newNodeResponse decodes each
 * answer, and newResponse combines the successes and failures. Work on the nodes runs on the
 * management thread pool.
 */
package io.siren.federate.connector.action.job.runningjobs;

import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.nodes.TransportNodesAction;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public final class TransportGetRunningJobsAction extends TransportNodesAction<RunningJobsRequest, RunningJobsResponse, RunningJobsNodeRequest, RunningJobsNodeResponse> {
    private final JobService jobService;

    @Inject
    public TransportGetRunningJobsAction(final TransportService transportService,
                                         final ClusterService clusterService,
                                         final ThreadPool threadPool,
                                         final ActionFilters actionFilters,
                                         final JobService jobService) {
        // Node requests are decoded with RunningJobsNodeRequest's stream constructor and handled
        // on the MANAGEMENT executor.
        super(GetRunningJobsAction.ACTION_NAME,
                clusterService,
                transportService,
                actionFilters,
                RunningJobsNodeRequest::new,
                threadPool.executor(ThreadPool.Names.MANAGEMENT));

        this.jobService = jobService;
    }

    @Override
    protected RunningJobsResponse newResponse(final RunningJobsRequest request,
                                              final List<RunningJobsNodeResponse> getRunningJobsNodeResponses,
                                              final List<FailedNodeException> failures) {
        // The job type comes from the original request, not from the node answers, so it is set
        // even if every node failed.
        return new RunningJobsResponse(clusterService.getClusterName(), getRunningJobsNodeResponses, failures, request.getJobType());
    }

    @Override
    protected RunningJobsNodeRequest newNodeRequest(final RunningJobsRequest request) {
        // Only the job type is passed on; node selection stays with the cluster request.
        return new RunningJobsNodeRequest(request.getJobType());
    }

    @Override
    protected RunningJobsNodeResponse newNodeResponse(final StreamInput in, final DiscoveryNode discoveryNode) throws IOException {
        // The discovery node argument is not used, because the base response reads the node from
        // the stream itself.
        return new RunningJobsNodeResponse(in);
    }

    @Override
    protected RunningJobsNodeResponse nodeOperation(final RunningJobsNodeRequest request, final Task task) {
        final JobType jobType = request.getJobType();
        // Whatever JobService returns, including null, is accepted; RunningJobsNodeResponse turns
        // null into an empty list.
        final List<JobStatus> runningJobs = jobService.listJobs(jobType);
        return new RunningJobsNodeResponse(clusterService.localNode(), jobType, runningJobs);
    }
}
