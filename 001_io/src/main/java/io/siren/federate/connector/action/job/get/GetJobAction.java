package io.siren.federate.connector.action.job.get;

import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;
import io.siren.federate.core.action.FederateNodesAction;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Asks each targeted node for the status of one job, identified by its id and type, without
 * changing the job.
 */
public class GetJobAction extends FederateNodesAction<GetJobNodesRequest, GetJobNodesResponse, GetJobNodeRequest, GetJobNodeResponse> {

  private final JobService jobService;

  @Inject
  public GetJobAction(TransportService transportService, ClusterService clusterService,
                      ThreadPool threadPool, ActionFilters actionFilters,
                      JobService jobService) {
    super("cluster:admin/federate/connector/jobs/get", threadPool, clusterService, transportService,
            actionFilters, GetJobNodesRequest::new, GetJobNodeRequest::new, "management", GetJobNodeResponse.class);

    this.jobService = jobService;
  }

  @Override
  protected GetJobNodesResponse newResponse(GetJobNodesRequest request,
                                            List<GetJobNodeResponse> getJobNodeResponses,
                                            List<FailedNodeException> failures) {
    // Per-node failures are kept next to the successful replies. The job id and type are echoed
    // back to the caller.
    return new GetJobNodesResponse(clusterService.getClusterName(), getJobNodeResponses, failures, request.getJobId(), request.getJobType());
  }

  @Override
  protected GetJobNodeRequest newNodeRequest(GetJobNodesRequest request) {
    return new GetJobNodeRequest(request.getJobId(), request.getJobType());
  }

  @Override
  protected GetJobNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
    return new GetJobNodeResponse(in);
  }

  @Override
  protected GetJobNodeResponse nodeOperation(GetJobNodeRequest request) {
    String jobId = request.getJobId();
    JobType jobType = request.getJobType();
    // Unlike the abort action, this call is not wrapped, so an exception from the job service
    // propagates unchanged.
    JobStatus status = this.jobService.getJobStatus(jobId, jobType);

    // Each reply is tagged with the local node, so the combined response shows which node reported
    // which status.
    return new GetJobNodeResponse(clusterService.localNode(), jobId, jobType, status);
  }
}
