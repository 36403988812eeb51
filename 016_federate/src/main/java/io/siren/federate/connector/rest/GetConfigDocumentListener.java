/*
 * Converts a config document lookup result into a REST reply: the item's XContent is the body,
 * with status 200 when the document is found and 404 when it is not.
 */
package io.siren.federate.connector.rest;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetItem;
import io.siren.federate.connector.rest.configdocument.GetConfigDocumentRestHandler;

import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The raw RestBuilderListener type makes buildResponse take Object. The cast there requires this
 * listener to be completed only with ConfigDocumentGetItem.
 */
class GetConfigDocumentListener extends RestBuilderListener {

    GetConfigDocumentListener(final GetConfigDocumentRestHandler<?> restAction, final RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(final ConfigDocumentGetItem<?, ?> response, final XContentBuilder builder)
            throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // A missing document still gets its serialised item as the body; only the status changes.
        return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    @Override
    public RestResponse buildResponse(Object response, XContentBuilder builder) throws Exception {
        // A wrong type surfaces here as a ClassCastException, which the listener's onResponse
        // turns into an error reply.
        return toRestResponse((ConfigDocumentGetItem<?, ?>) response, builder);
    }

}
