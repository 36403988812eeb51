/*
 * Lists the jobs of one type that are running on each node. Each node receives only the job type,
 * asks JobService for its running jobs, and returns them with its own node identity. The replies
 * are read back from the stream and merged, together with any node failures, into a
 * GetRunningJobsNodesResponse keyed by the same type. No job id is involved, so the result holds
 * whatever each answering node reports for that type.
 */
package io.siren.federate.connector.action.job.runningjobs;

import io.siren.federate.connector.job.JobService;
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

public final class GetRunningJobsAction extends FederateNodesAction<GetRunningJobsNodesRequest, GetRunningJobsNodesResponse, GetRunningJobNodeRequest, GetRunningJobNodeResponse> {

  private final JobService jobService;

  @Inject
  public GetRunningJobsAction(TransportService transportService,
                              ClusterService clusterService,
                              ThreadPool threadPool,
                              ActionFilters actionFilters,
                              JobService jobService) {
    // Uses the same base constructor form as the abort action, with the per-node request and
    // response readers given as constructor references and the node work named for "management".
    super("cluster:admin/federate/connector/jobs/running/get", threadPool, clusterService, transportService,
        actionFilters, GetRunningJobsNodesRequest::new, GetRunningJobNodeRequest::new, "management", GetRunningJobNodeResponse.class);

    this.jobService = jobService;
  }

  @Override
  protected GetRunningJobsNodesResponse newResponse(GetRunningJobsNodesRequest request,
                                                    List<GetRunningJobNodeResponse> getRunningJobsNodeResponses,
                                                    List<FailedNodeException> failures) {
    // Node failures travel with the successes, so a partial result comes back when some nodes do
    // not answer.
    return new GetRunningJobsNodesResponse(clusterService.getClusterName(), getRunningJobsNodeResponses, failures, request.getJobType());
  }

  @Override
  protected GetRunningJobNodeRequest newNodeRequest(GetRunningJobsNodesRequest request) {
    return new GetRunningJobNodeRequest(request.getJobType());
  }

  @Override
  protected GetRunningJobNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
    return new GetRunningJobNodeResponse(in);
  }

  @Override
  protected GetRunningJobNodeResponse nodeOperation(GetRunningJobNodeRequest request) {
    JobType jobType = request.getJobType();
    // The service's list is returned as given; this method neither filters nor sorts it.
    List<io.siren.federate.connector.job.JobStatus> runningJobs = jobService.getRunningJobs(jobType);

    return new GetRunningJobNodeResponse(clusterService.localNode(), jobType, runningJobs);
  }
}
