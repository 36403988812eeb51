package io.siren.federate.connector.action.search;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Builds the search of a virtual index: the source request is wrapped in a
 * {@link VirtualIndexSearchRequest} and sent as a {@link ConnectorSearchAction}.
 */
public class VirtualIndexSearchAction extends ActionRequestBuilder<VirtualIndexSearchRequest, VirtualIndexSearchResponse> {

    public VirtualIndexSearchAction(ElasticsearchClient client, SearchRequest sourceRequest) {
        super(client, ConnectorSearchAction.INSTANCE, new VirtualIndexSearchRequest(sourceRequest));
    }
}
