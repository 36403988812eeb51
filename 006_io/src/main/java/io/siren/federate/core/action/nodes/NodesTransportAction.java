/*
 * Fans a nodes request out to every resolved target node over the transport layer and combines the
 * per-node replies into one response for the caller's listener. doExecute hands off to a
 * NodesExecution, which sends one node request per node under the node action name and records
 * each reply or failure in a slot indexed by node position. When the count of filled slots reaches
 * the node count, finish asks the subclass to combine them and releases the nodes request. On each
 * receiving node, NodeRequestHandler runs nodeOperation and sends its result back.
 */
package io.siren.federate.core.action.nodes;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.logging.log4j.message.ParameterizedMessage;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.NoSuchNodeException;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.action.support.nodes.BaseNodeResponse;
import org.elasticsearch.action.support.nodes.BaseNodesResponse;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.util.concurrent.EsExecutors;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskCancelledException;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportChannel;
import org.elasticsearch.transport.TransportException;
import org.elasticsearch.transport.TransportRequestHandler;
import org.elasticsearch.transport.TransportRequestOptions;
import org.elasticsearch.transport.TransportResponseHandler;
import org.elasticsearch.transport.TransportService;

/**
 * The type parameters reuse the names of the request base classes, so those bases must be written
 * with fully qualified names inside the bounds.
 */
public abstract class NodesTransportAction<
        NodesRequest extends io.siren.federate.core.action.nodes.NodesRequest<NodesRequest>,
        NodesResponse extends BaseNodesResponse,
        NodeRequest extends io.siren.federate.core.action.nodes.NodeRequest,
        NodeResponse extends BaseNodeResponse>
    extends HandledTransportAction<NodesRequest, NodesResponse> {

  protected final ThreadPool threadPool;
  protected final ClusterService clusterService;
  protected final TransportService transportService;
  final String nodeActionName;
  protected final Class<NodeResponse> nodeResponseClass;

  protected NodesTransportAction(
      String actionName,
      ThreadPool threadPool,
      ClusterService clusterService,
      TransportService transportService,
      ActionFilters actionFilters,
      Writeable.Reader<NodesRequest> request,
      Writeable.Reader<NodeRequest> nodeRequest,
      String nodeExecutor,
      Class<NodeResponse> nodeResponseClass) {
    // With the direct executor, an incoming nodes request is handled on the thread that receives
    // it, with no handoff.
    super(actionName, transportService, actionFilters, request, EsExecutors.DIRECT_EXECUTOR_SERVICE);
    this.threadPool = threadPool;
    this.clusterService = Objects.requireNonNull(clusterService);
    this.transportService = Objects.requireNonNull(transportService);
    this.nodeResponseClass = Objects.requireNonNull(nodeResponseClass);
    // For example, an action named "foo" registers and sends its per-node requests as "foo[n]".
    this.nodeActionName = actionName + "[n]";
    // Node requests are read with the nodeRequest reader and run on the executor named by
    // nodeExecutor.
    transportService.registerRequestHandler(
        nodeActionName, threadPool.executor(nodeExecutor), nodeRequest, new NodeRequestHandler());
  }

  protected void executeNodes(
      Task task, NodesRequest request, ActionListener<NodesResponse> listener) {
    new NodesExecution(task, request, listener).start();
  }

  /**
   * Splits the slots by type, keeping node order within each list: slots [r0, F1, r2] give
   * responses [r0, r2] and failures [F1]. A slot that is neither a FailedNodeException nor a
   * nodeResponseClass instance makes the cast throw, and finish reports that to the listener.
   */
  protected NodesResponse newResponse(
      NodesRequest request, AtomicReferenceArray nodesResponses) {
    final List<NodeResponse> responses = new ArrayList<>();
    final List<FailedNodeException> failures = new ArrayList<>();
    for (int i = 0; i < nodesResponses.length(); ++i) {
      Object response = nodesResponses.get(i);
      if (response instanceof FailedNodeException) {
        failures.add((FailedNodeException) response);
      } else {
        responses.add(nodeResponseClass.cast(response));
      }
    }
    return combineResponses(request, responses, failures);
  }

  protected abstract NodesResponse combineResponses(
      NodesRequest request, List<NodeResponse> responses, List<FailedNodeException> failures);

  protected abstract NodeRequest newNodeRequest(NodesRequest request);

  protected abstract NodeResponse readNodeResponse(StreamInput in) throws IOException;

  protected abstract NodeResponse nodeOperation(NodeRequest request);

  /**
   * The default ignores the task, so a subclass must override this overload to observe
   * cancellation.
   */
  protected NodeResponse nodeOperation(NodeRequest request, Task task) {
    return nodeOperation(request);
  }

  /**
   * Any null entry left in the concrete nodes is reported by start as a NoSuchNodeException for
   * that slot.
   */
  protected void resolveConcreteNodes(NodesRequest request, ClusterState clusterState) {
    assert request.concreteNodes() == null : "request concreteNodes shouldn't be set";
    String[] nodesIds = clusterState.nodes().resolveNodes(request.nodesIds());
    request.setConcreteNodes(
        Arrays.stream(nodesIds).map(clusterState.nodes()::get).toArray(DiscoveryNode[]::new));
  }

  private boolean isCancelled(Task task) {
    // A null task or a task that is not cancellable counts as not cancelled.
    return task instanceof CancellableTask && ((CancellableTask) task).isCancelled();
  }

  /**
   * One execution per call. The responses array and completedCount are updated from reply threads,
   * which is why atomics are used.
   */
  class NodesExecution {

    private final NodesRequest request;
    private final ActionListener<NodesResponse> listener;
    private final AtomicReferenceArray<Object> responses;
    private final AtomicInteger completedCount = new AtomicInteger();
    private final Task task;

    NodesExecution(
        Task task, NodesRequest request, ActionListener<NodesResponse> listener) {
      this.task = task;
      this.request = request;
      this.listener = listener;
      // A caller may preset the concrete nodes; otherwise they are resolved against the cluster
      // state current at construction.
      if (request.concreteNodes() == null) {
        resolveConcreteNodes(request, clusterService.state());
        assert request.concreteNodes() != null;
      }
      // There is one slot per target node, including nodes that resolved to null.
      this.responses = new AtomicReferenceArray<>(request.concreteNodes().length);
    }

    void start() {
      DiscoveryNode[] nodes = request.concreteNodes();
      // With no targets, no callback would ever fire, so finish runs directly and combines empty
      // lists.
      if (nodes.length == 0) {
        finish();
        return;
      }
      Throwable throwable = null;
      for (int i = 0; i < nodes.length; i++) {
        final int idx = i;
        final DiscoveryNode node = nodes[i];
        final String nodeId = node == null ? null : node.getId();
        try {
          if (node == null) {
            onNodeFailure(idx, nodeId, new NoSuchNodeException(nodeId));
          } else {
            // Each node gets its own node request, so each is released independently when its own
            // reply arrives.
            NodeRequest nodeRequest = newNodeRequest(request);
            try {
              if (task != null) {
                // Linking to the coordinating task as parent ties each remote node task to it.
                nodeRequest.setParentTask(clusterService.localNode().getId(), task.getId());
              }
              transportService.sendRequest(
                  node,
                  nodeActionName,
                  nodeRequest,
                  TransportRequestOptions.timeout(request.timeout()),
                  new TransportResponseHandler<NodeResponse>() {

                    @Override
                    public NodeResponse read(StreamInput in) throws IOException {
                      return NodesTransportAction.this.readNodeResponse(in);
                    }

                    @Override
                    public void handleResponse(NodeResponse response) {
                      try {
                        // The node request is released before its slot is filled, so it is freed
                        // before finish can release the nodes request.
                        releaseRequest();
                      } finally {
                        onNodeResponse(idx, response);
                      }
                    }

                    @Override
                    public void handleException(final TransportException exp) {
                      try {
                        releaseRequest();
                      } finally {
                        onNodeFailure(idx, node.getId(), exp);
                      }
                    }

                    @Override
                    public Executor executor() {
                      // These callbacks run on the thread that received the reply, so
                      // onNodeResponse and finish run there as well.
                      return TransportResponseHandler.TRANSPORT_WORKER;
                    }

                    private void releaseRequest() {
                      try {
                        nodeRequest.release();
                      } catch (Throwable t) {
                        logger.warn("Cannot release node request", t);
                      }
                    }
                  });
            } catch (Exception e) {
              // The first send exception is kept and later ones are attached as suppressed, so the
              // loop still tries every remaining node and one throw reports all of them.
              if (throwable == null) {
                throwable = e;
              } else {
                throwable.addSuppressed(e);
              }
              try {
                nodeRequest.release();
              } catch (Throwable t) {
                logger.warn("Cannot release node request", t);
              }
            }
          }
        } catch (Exception e) {
          // An exception from newNodeRequest fills the slot as a failure, so it still counts
          // toward completion.
          onNodeFailure(idx, nodeId, e);
        }
      }
      if (throwable != null) {
        // A node whose send failed never fills its slot, so finish cannot run and the nodes
        // request is released here.
        try {
          request.release();
        } catch (Throwable t) {
          logger.trace("Failed to release nodes request", t);
        }
        // Guava rethrows runtime exceptions and errors as they are and wraps checked ones in
        // RuntimeException, so the caller of start sees the exception rather than the listener.
        Throwables.propagate(throwable);
      }
    }

    /**
     * incrementAndGet equals the slot count exactly once, so finish runs once, on whichever thread
     * fills the last slot; with three nodes, the third reply brings the count to 3.
     */
    private void onNodeResponse(int idx, NodeResponse nodeResponse) {
      responses.set(idx, nodeResponse);
      if (completedCount.incrementAndGet() == responses.length()) {
        finish();
      }
    }

    private void onNodeFailure(int idx, String nodeId, Throwable t) {
      logger.debug(
          new ParameterizedMessage(
              "failed to execute [{}] on node [{}]", actionName, nodeId),
          t);
      // Wrapping the error in FailedNodeException is what lets newResponse tell it apart from a
      // response by type.
      responses.set(idx, new FailedNodeException(nodeId, "Failed node [" + nodeId + "]", t));
      if (completedCount.incrementAndGet() == responses.length()) {
        finish();
      }
    }

    private void finish() {
      // On cancellation the collected replies are discarded and the listener gets a
      // TaskCancelledException instead.
      if (isCancelled(task)) {
        try {
          request.release();
        } catch (Throwable t) {
          logger.trace("Failed to release nodes request", t);
        }
        listener.onFailure(new TaskCancelledException("task cancelled"));
        return;
      }
      NodesResponse finalResponse;
      try {
        finalResponse = newResponse(request, responses);
      } catch (Exception e) {
        logger.debug("failed to combine responses from nodes", e);
        listener.onFailure(e);
        return;
      } finally {
        // This runs whether combining succeeded or threw, and before the listener is told.
        try {
          request.release();
        } catch (Throwable t) {
          logger.trace("Failed to release nodes request", t);
        }
      }
      // Because this is outside the try, an exception thrown by the listener is not routed back
      // into onFailure.
      listener.onResponse(finalResponse);
    }
  }

  class NodeRequestHandler implements TransportRequestHandler<NodeRequest> {

    public void handleRequest(
        NodeRequest request, TransportChannel channel, Task task) throws Exception {
      // The check happens before any node work. Throwing here sends the exception back, and it
      // arrives at the sender's handleException as that node's failure.
      if (isCancelled(task)) {
        throw new TaskCancelledException("task cancelled");
      }
      channel.sendResponse(nodeOperation(request, task));
    }

    @Override
    public void messageReceived(
        NodeRequest request, TransportChannel channel, Task task) throws Exception {
      handleRequest(
          request,
          channel,
          task);
    }
  }

  @Override
  protected void doExecute(
      Task task,
      NodesRequest request,
      ActionListener<NodesResponse> listener) {
    executeNodes(task, request, listener);
  }
}
