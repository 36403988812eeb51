/*
 * Handles rewrite requests by choosing a node: if the requested node id is not the local node, the
 * request is sent to that node under the same action name. There the ids match and the rewrite
 * runs locally. A local rewrite walks the query with a visitor. Each data_terms query is resolved
 * against the data staging service. Each join has its nested search query rewritten in place. The
 * result is passed to the listener as a ConnectorRewriteResponse.
 */
package io.siren.federate.core.rewrite;

import io.siren.federate.core.action.connector.ConnectorRewriteResponse;
import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.plan.QueryRewriter;
import io.siren.federate.core.staging.DataStagingService;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionListenerResponseHandler;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.HandledTransportAction;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.transport.TransportService;

/**
 * Rewrites the query by replacing usages of {@link DataTermsQueryBuilder}, on the node given by the request.
 */
public class TransportRewriteAction extends HandledTransportAction<RewriteRequest, ConnectorRewriteResponse> {

  private final TransportService transportService;

  private final DataStagingService dataStagingService;

  private final ClusterService clusterService;

  @Inject
  public TransportRewriteAction(ClusterService clusterService, TransportService transportService,
                                ActionFilters actionFilters, DataStagingService dataStagingService) {
    // The false flag tells the framework that this action does not trip the circuit breaker.
    super(RewriteAction.NAME, false, transportService, actionFilters, RewriteRequest::new);
    this.transportService = transportService;
    this.dataStagingService = dataStagingService;
    this.clusterService = clusterService;
  }

  protected ConnectorRewriteResponse readResponse(StreamInput in) throws IOException {
    return new ConnectorRewriteResponse(in);
  }

  protected void executeRewrite(Task task, RewriteRequest request, ActionListener<ConnectorRewriteResponse> listener) {
    // Links the request to the current task as its parent, so a forwarded hop is recorded as a
    // child of this task.
    if (task != null) {
      request.setParentTask(clusterService.localNode().getId(), task.getId());
    }
    // Forward to the target node unless it is the local node
    if (!Objects.equals(clusterService.localNode().getId(), request.getNodeId())) {
      forwardRewrite(request.getNodeId(), request, listener);
    } else {
      rewriteLocally(request, listener);
    }
  }

  private void forwardRewrite(String nodeId, RewriteRequest request, ActionListener<ConnectorRewriteResponse> listener) {
    DiscoveryNode node = clusterService.state().getNodes().resolveNode(nodeId);
    // The remote node runs this same action; its reply is decoded through readResponse and passed
    // to the original listener.
    transportService.sendRequest(node, RewriteAction.NAME, request,
      new ActionListenerResponseHandler<>(listener, this::readResponse));
  }

  /**
   * A new visitor is made for each request; it reads the node's staging service through the outer
   * instance.
   */
  private void rewriteLocally(RewriteRequest request, ActionListener<ConnectorRewriteResponse> listener) {
    RewritingVisitor rewriter = new RewritingVisitor();
    // Exceptions from the visitor are not caught here, so a failed data_terms resolution escapes
    // this method rather than reaching the listener.
    QueryBuilder rewritten = rewriter.rewrite(request.getQuery());
    ConnectorRewriteResponse rsp = new ConnectorRewriteResponse(rewritten);
    listener.onResponse(rsp);
  }

  @Override
  protected void doExecute(Task task, RewriteRequest request, ActionListener<ConnectorRewriteResponse> listener) {
    executeRewrite(task, request, listener);
  }

  /**
   * Visitor supplying the two rewrite rules; it relies on QueryRewriter.rewrite to walk the query
   * tree.
   */
  private class RewritingVisitor implements QueryRewriter {


    @Override
    public QueryBuilder rewriteDataTerms(DataTermsQueryBuilder dataTermsQueryBuilder) {
      try {
        // The IOException from resolving staged data is wrapped as an unchecked
        // ElasticsearchException, because the visitor method cannot declare it.
        return dataTermsQueryBuilder.resolve(dataStagingService);
      } catch (IOException exception) {
        throw new ElasticsearchException("Cannot rewrite data_terms query builder", exception);
      }
    }

    @Override
    public QueryBuilder rewriteJoin(JoinQueryBuilder joinQueryBuilder) {
      // Recurses into the join's inner search query, stores the rewritten query back into that
      // request's source, and returns the same join builder, now changed in place.
      QueryBuilder rewritten  = rewrite(joinQueryBuilder.getSearchRequest().source().query());
      joinQueryBuilder.getSearchRequest().source().query(rewritten);
      return joinQueryBuilder;
    }
  }
}
