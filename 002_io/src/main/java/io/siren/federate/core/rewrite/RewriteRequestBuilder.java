/*
 * Fluent builder that fills a RewriteRequest with the node that should do the rewrite and the
 * query to rewrite, then runs RewriteAction.
 */
package io.siren.federate.core.rewrite;

import io.siren.federate.core.action.connector.ConnectorRewriteResponse;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Builder for rewrite requests
 */
public class RewriteRequestBuilder extends ActionRequestBuilder<RewriteRequest, ConnectorRewriteResponse> {

  public RewriteRequestBuilder(ElasticsearchClient client) {
    super(client, RewriteAction.INSTANCE, new RewriteRequest());
  }

  /**
   * The node id chooses where the rewrite runs: the transport action forwards the request unless
   * this id is the local node.
   */
  public RewriteRequestBuilder withNodeId(String nodeId) {
    request.setNodeId(nodeId);
    return this;
  }

  public RewriteRequestBuilder withQuery(QueryBuilder queryBuilder) {
    request.setQuery(queryBuilder);
    return this;
  }
}
