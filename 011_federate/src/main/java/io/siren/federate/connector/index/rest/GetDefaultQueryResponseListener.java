/*
 * Converts the result of the default-query action into the HTTP reply. buildResponse is the
 * framework hook and only delegates to toRestResponse, which serializes the response with empty
 * params and chooses the status.
 */
package io.siren.federate.connector.index.rest;

import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.action.index.defaultquery.DefaultQueryResponse;

class GetDefaultQueryResponseListener extends RestBuilderListener<DefaultQueryResponse> {
    final GetDefaultQueryRestHandler handler;

    GetDefaultQueryResponseListener(final GetDefaultQueryRestHandler handler, final RestChannel channel) {
        super(channel);
        this.handler = handler;
    }

    /**
     * Builds a response to send back over the channel.
     */
    public final RestResponse toRestResponse(final DefaultQueryResponse response, final XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // When no default query was found the status is 404 NOT_FOUND, yet the serialized body is
        // still sent rather than an error.
        return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    @Override
    public RestResponse buildResponse(DefaultQueryResponse response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }
}
