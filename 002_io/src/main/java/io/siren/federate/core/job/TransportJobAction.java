/*
 * Base transport action for job requests that run on the selected nodes, backed by a shared data
 * transfer service. It runs on the "federate.data" executor. When all node replies are in,
 * combineResponses splits the collected array into successful node responses and node failures. It
 * then hands both lists to the subclass's createResponse, which builds the final response.
 */
package io.siren.federate.core.job;

import io.siren.federate.core.action.support.nodes.BaseJobAction;
import io.siren.federate.core.transfer.DataTransferService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public abstract class TransportJobAction<
  Request extends JobRequest<Request>,
  Response extends DataResponse,
  NodeRequest extends JobRequest.JobNodeRequest,
  NodeResponse extends DataResponse.NodeResponse
  > extends BaseJobAction<Request, Response, NodeRequest, NodeResponse> {

  /**
   * Available to subclasses, so their node operations can move data; the constructor rejects null.
   */
  protected final DataTransferService dataTransferService;

  public TransportJobAction(String actionName, ThreadPool threadPool,
                            ClusterService clusterService,
                            TransportService transportService,
                            DataTransferService dataTransferService,
                            ActionFilters actionFilters,
                            Supplier<Request> requestSupplier,
                            Supplier<NodeRequest> nodeRequestSupplier,
                            Class<NodeResponse> nodeResponseClass) {
    // The literal names the executor the node operations run on.
    super(actionName, threadPool, clusterService, transportService, actionFilters,
      requestSupplier, nodeRequestSupplier, "federate.data", nodeResponseClass);
    this.dataTransferService =  Objects.requireNonNull(dataTransferService);
  }

  /**
   * The array holds one slot per node. A slot holds either that node's response or a
   * FailedNodeException. Every slot that is not a failure is cast to NodeResponse, so a null slot
   * ends up in the success list as null.
   */
  @Override
  protected Response combineResponses(Request request, AtomicReferenceArray nodesResponses) {
    List<NodeResponse> nodeResponses = new ArrayList<>();
    List<FailedNodeException> failedNodeExceptions = new ArrayList<>();
    // Walks the slots in order, so both lists keep the original node order; with two nodes where
    // the second failed, the result is one response and one failure.
    for(int i = 0; i < nodesResponses.length(); i++) {
      Object response = nodesResponses.get(i);
      if (response instanceof FailedNodeException) {
        failedNodeExceptions.add((FailedNodeException) response);
      } else {
        nodeResponses.add((NodeResponse)response);
      }
    }
    return createResponse(request, nodeResponses, failedNodeExceptions);
  }


  @Override
  protected abstract Response createResponse(Request request, List<NodeResponse> nodeResponses,
                                             List<FailedNodeException> failures);
}
