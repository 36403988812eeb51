/*
 * Writes the search action's response over the REST channel; buildResponse is the framework entry
 * point and delegates to toRestResponse.
 */
package io.siren.federate.connector.index.rest;

import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.action.index.search.IndexSearchResponse;

class SearchIndexResponseListener extends RestBuilderListener<IndexSearchResponse> {
    final SearchIndexRestHandler handler;

    SearchIndexResponseListener(final SearchIndexRestHandler handler, final RestChannel channel) {
        super(channel);
        this.handler = handler;
    }

    /**
     * Builds a response to send back over the channel.
     */
    public final RestResponse toRestResponse(final IndexSearchResponse response, final XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // Unlike the get and delete listeners, this one has no not-found case: every response that
        // reaches it is sent as 200 OK with its serialized body, while failures take the
        // listener's separate failure path.
        return new RestResponse(RestStatus.OK, builder);
    }

    @Override
    public RestResponse buildResponse(IndexSearchResponse response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }
}
