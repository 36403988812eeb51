/*
 * Turns a finished delete-index action into the HTTP reply for its REST handler. The framework
 * calls buildResponse with the action's response and a content builder. buildResponse passes both
 * to toRestResponse, which writes the body and picks the status from the acknowledged flag.
 */
package io.siren.federate.connector.index.rest;

import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.action.index.delete.DeleteIndexResponse;

class DeleteIndexResponseListener extends RestBuilderListener<DeleteIndexResponse> {
    final DeleteIndexRestHandler handler;

    DeleteIndexResponseListener(final DeleteIndexRestHandler handler, final RestChannel channel) {
        super(channel);
        this.handler = handler;
    }

    /**
     * Builds a response to send back over the channel.
     */
    public final RestResponse toRestResponse(final DeleteIndexResponse response, final XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // An unacknowledged delete is reported as 404 NOT_FOUND, but the serialized body is still
        // written, so the client sees the response content in both cases.
        return new RestResponse(response.isAcknowledged() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    @Override
    public RestResponse buildResponse(DeleteIndexResponse response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }
}
