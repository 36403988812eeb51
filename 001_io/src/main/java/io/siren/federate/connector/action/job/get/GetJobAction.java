/*
 * Reads the status of one job on each node of the cluster and gathers the answers. newNodeRequest
 * sends the job id and type to each node. nodeOperation asks the local JobService for that job's
 * status and tags it with the local node, and newNodeResponse deserializes the node replies.
 * newResponse combines them with node failures into a GetJobResponse. Unlike the abort action, the
 * lookup has no try block, so an exception from getStatus propagates unchanged.
 */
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
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class GetJobAction extends FederateNodesAction<GetJobRequest, GetJobResponse, GetJobNodeRequest, GetJobNodeResponse> {

  private final JobService jobService;

  @Inject
  public GetJobAction(TransportService transportService, ClusterService clusterService,
                      ThreadPool threadPool, ActionFilters actionFilters,
                      JobService jobService) {
    // Takes a shorter base constructor than the abort and running-jobs actions: it passes no
    // cluster-wide request reader or response class, and node work runs on the thread pool's
    // MANAGEMENT executor.
    super(GetJobActionType.ACTION_NAME, clusterService, transportService,
            actionFilters, GetJobNodeRequest::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));

    this.jobService = jobService;
  }

  @Override
  protected GetJobResponse newResponse(GetJobRequest request,
                                            List<GetJobNodeResponse> getJobNodeResponses,
                                            List<FailedNodeException> failures) {
    return new GetJobResponse(clusterService.getClusterName(), getJobNodeResponses, failures, request.getJobId(), request.getJobType());
  }

  @Override
  protected GetJobNodeRequest newNodeRequest(GetJobRequest request) {
    return new GetJobNodeRequest(request.getJobId(), request.getJobType());
  }

  @Override
  protected GetJobNodeResponse newNodeResponse(StreamInput in, DiscoveryNode node) throws IOException {
    return new GetJobNodeResponse(in);
  }

  @Override
  protected GetJobNodeResponse nodeOperation(GetJobNodeRequest request, Task task) {
    String jobId = request.getJobId();
    JobType jobType = request.getJobType();
    JobStatus status = this.jobService.getStatus(jobId, jobType);

    // Tags the status with this node so the merged result shows which node reported which status.
    return new GetJobNodeResponse(clusterService.localNode(), jobId, jobType, status);
  }
}
