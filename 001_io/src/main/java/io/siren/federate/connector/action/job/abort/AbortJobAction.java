/*
 * Aborts one job, named by id and type, on each node of the cluster and gathers each node's
 * resulting status. The overrides follow Elasticsearch's nodes-action pattern. newNodeRequest
 * copies the id and type from the cluster-wide request. nodeOperation calls JobService.abortJob on
 * the node and wraps the returned status with the local node. newNodeResponse reads those replies
 * back from the transport stream, and newResponse merges them with per-node failures into one
 * response that echoes the id and type.
 */
package io.siren.federate.connector.action.job.abort;

import io.siren.federate.connector.action.job.get.GetJobNodeRequest;
import io.siren.federate.connector.action.job.get.GetJobNodeResponse;
import io.siren.federate.connector.action.job.get.GetJobNodesRequest;
import io.siren.federate.connector.action.job.get.GetJobNodesResponse;
import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.job.JobStatus;
import io.siren.federate.connector.job.JobType;
import io.siren.federate.core.action.FederateNodesAction;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class AbortJobAction extends FederateNodesAction<GetJobNodesRequest, GetJobNodesResponse, GetJobNodeRequest, GetJobNodeResponse> {

  /**
   * Injected service that every node operation of this action goes through to abort jobs.
   */
  private final JobService jobService;

  @Inject
  public AbortJobAction(TransportService transportService, ClusterService clusterService,
                        ThreadPool threadPool, ActionFilters actionFilters,
                        JobService jobService) {
    // Reuses the get-job request and response types for both the cluster-wide and per-node
    // messages, so an abort reply has the same shape as a status query.
    super("cluster:admin/federate/connector/jobs/abort", threadPool, clusterService, transportService,
            actionFilters, GetJobNodesRequest::new, GetJobNodeRequest::new, "federate.connector.jobs.management", GetJobNodeResponse.class);

    this.jobService = jobService;
  }

  @Override
  protected GetJobNodesResponse newResponse(GetJobNodesRequest request,
                                            List<GetJobNodeResponse> getJobNodeResponses,
                                            List<FailedNodeException> failures) {
    // Failed nodes are passed along in their own list rather than failing the whole call, so
    // callers must check failures as well as node responses.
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

    try {
      JobStatus status = this.jobService.abortJob(jobId, jobType);
      return new GetJobNodeResponse(this.transportService.getLocalNode(), jobId, jobType, status);
    } catch (Exception e) {
      // Any exception from abortJob, checked or unchecked, is rewrapped with the job id filling
      // the {} placeholder, so the cause reaches the caller together with the job that could not
      // be aborted.
      throw new ElasticsearchException("The attempt to abort the job {} failed.", e, new Object[]{ jobId });
    }
  }
}
