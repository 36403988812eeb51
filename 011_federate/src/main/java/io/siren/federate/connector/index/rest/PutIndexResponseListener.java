package io.siren.federate.connector.index.rest;

import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.action.index.put.IndexPutResponse;

/**
 * Turns a PutIndexResponse into HTTP: 201 when the index was created, 200 when an existing one was
 * updated.
 */
class PutIndexResponseListener extends RestBuilderListener<IndexPutResponse> {
    final PutIndexRestHandler handler;

    PutIndexResponseListener(final PutIndexRestHandler handler, final RestChannel channel) {
        super(channel);
        this.handler = handler;
    }

    /**
     * Builds a response to send back over the channel.
     */
    public final RestResponse toRestResponse(final IndexPutResponse response, final XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        return new RestResponse(response.isCreated() ? RestStatus.CREATED : RestStatus.OK, builder);
    }

    @Override
    public RestResponse buildResponse(IndexPutResponse response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }
}
