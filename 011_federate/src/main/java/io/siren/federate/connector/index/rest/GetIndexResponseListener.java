/*
 * Writes the result of the get-index action back over the REST channel. The framework invokes
 * buildResponse, which defers to toRestResponse to serialize the response and pick the status.
 */
package io.siren.federate.connector.index.rest;

import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.action.index.get.GetIndexResponse2;

class GetIndexResponseListener extends RestBuilderListener<GetIndexResponse2> {
    final GetIndexRestHandler handler;

    GetIndexResponseListener(final GetIndexRestHandler handler, final RestChannel channel) {
        super(channel);
        this.handler = handler;
    }

    /**
     * Builds a response to send back over the channel.
     */
    public final RestResponse toRestResponse(final GetIndexResponse2 response, final XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // A response whose found flag is false gives 404 NOT_FOUND with the same serialized body,
        // and a found one gives 200 OK.
        return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    @Override
    public RestResponse buildResponse(GetIndexResponse2 response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }
}
