/*
 * Builds a VirtualIndexSearchRequest from an existing SearchRequest for SearchAction2 and lets a
 * RequestContext be attached before the request is sent.
 */
package io.siren.federate.connector.search2;

import io.siren.federate.core.action.planner.aqp.RequestContext;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class VirtualIndexSearchRequestBuilder extends ActionRequestBuilder<VirtualIndexSearchRequest, VirtualIndexSearchResponse> {

    public VirtualIndexSearchRequestBuilder(final ElasticsearchClient client, final SearchRequest sourceRequest) {
        super(client, SearchAction2.INSTANCE, new VirtualIndexSearchRequest(sourceRequest));
    }

    /**
     * Changes the request held by the builder, so the context must be set before execution.
     */
    public void setRequestContext(final RequestContext requestContext) {
        request.setRequestContext(requestContext);
    }

    @Override
    public String toString() {
        return request().toString();
    }
}
