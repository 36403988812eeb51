/*
 * Fluent builder bound to the connector rewrite action. It starts from an empty request and fills
 * in the node id and query, both of which validation requires.
 */
package io.siren.federate.core.action.connector;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.index.query.QueryBuilder;

public class ConnectorRewriteRequestBuilder
        extends ActionRequestBuilder<ConnectorRewriteRequest, ConnectorRewriteResponse> {

    public ConnectorRewriteRequestBuilder(ElasticsearchClient client) {
        super(client, ConnectorRewriteAction.INSTANCE, new ConnectorRewriteRequest());
    }

    public ConnectorRewriteRequestBuilder setNodeId(String nodeId) {
        request.setNodeId(nodeId);
        return this;
    }

    public ConnectorRewriteRequestBuilder setQueryBuilder(QueryBuilder queryBuilder) {
        request.setQueryBuilder(queryBuilder);
        return this;
    }

}
