/*
 * Aborts a job by sending the request out to nodes through the nodes-action framework. Each node
 * request carries the job id and type. nodeOperation cancels the job through the local JobService
 * and reports the status it returns. newResponse then gathers the per-node answers and failures
 * into one GetJobResponse.
 */
package io.siren.federate.connector.action.job.abort;

import io.siren.federate.connector.action.job.get.GetJobNodeRequest;
import io.siren.federate.connector.action.job.get.GetJobNodeResponse;
import io.siren.federate.connector.action.job.get.GetJobRequest;
import io.siren.federate.connector.action.job.get.GetJobResponse;
import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.ElasticsearchException;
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

/**
 * Transport action aborting a job on the cluster's nodes.
 */
public class TransportAbortJobAction extends TransportNodesAction<GetJobRequest, GetJobResponse, GetJobNodeRequest, GetJobNodeResponse> {

    private final JobService jobService;

    @Inject
    public TransportAbortJobAction(final TransportService transportService,
                                    final ClusterService clusterService,
                                    final ThreadPool threadPool,
                                    final ActionFilters actionFilters,
                                    final JobService jobService) {
        // Node requests are deserialized with GetJobNodeRequest::new and run on the
        // "federate.connector.jobs.management" executor.
        super(
                AbortJobAction.ACTION_NAME,
                clusterService,
                transportService,
                actionFilters,
                GetJobNodeRequest::new,
                threadPool.executor("federate.connector.jobs.management"));
        this.jobService = jobService;
    }

    @Override
    protected GetJobResponse newResponse(final GetJobRequest request,
                                         final List<GetJobNodeResponse> getJobNodeResponses,
                                         final List<FailedNodeException> failures) {
        // Combines the cluster name, the successful node answers and the failed nodes, and echoes
        // the job id and type from the request.
        return new GetJobResponse(clusterService.getClusterName(), getJobNodeResponses, failures, request.getJobId(), request.getJobType());
    }

    @Override
    protected GetJobNodeRequest newNodeRequest(final GetJobRequest request) {
        // Copies only the job id and type, which is all a node needs to cancel its job.
        return new GetJobNodeRequest(request.getJobId(), request.getJobType());
    }

    @Override
    protected GetJobNodeResponse newNodeResponse(final StreamInput in, final DiscoveryNode node) throws IOException {
        // Reads one node's answer from the stream; the node argument is not used.
        return new GetJobNodeResponse(in);
    }

    @Override
    protected GetJobNodeResponse nodeOperation(final GetJobNodeRequest request, final Task task) {
        final String jobId = request.getJobId();
        final JobType jobType = request.getJobType();
        try {
            // The status returned by cancel is the one this node reports for the job.
            final JobStatus jobStatus = this.jobService.cancel(jobId, jobType);
            return new GetJobNodeResponse(this.transportService.getLocalNode(), jobId, jobType, jobStatus);
        } catch (Exception e) {
            // Any exception is wrapped with its cause kept and the job id filled into the {}
            // placeholder; the framework records it as this node's failure and passes it to
            // newResponse.
            throw new ElasticsearchException("The attempt to abort the job {} failed.", e, jobId);
        }
    }
}
