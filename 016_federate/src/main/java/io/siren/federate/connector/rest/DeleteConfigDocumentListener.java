/*
 * Converts a delete result into a REST reply whose body is the response's own XContent and whose
 * status is 200 when a document was deleted and 404 otherwise.
 */
package io.siren.federate.connector.rest;

import io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentResponse;
import io.siren.federate.connector.rest.configdocument.DeleteConfigDocumentRestHandler;

import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class DeleteConfigDocumentListener extends RestBuilderListener<DeleteConfigDocumentResponse> {

    DeleteConfigDocumentListener(final DeleteConfigDocumentRestHandler restAction, final RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(final DeleteConfigDocumentResponse response, final XContentBuilder builder)
            throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // The body is written before the status is chosen, so a 404 still carries the serialised
        // response.
        return new RestResponse(response.isDeleted() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    @Override
    public RestResponse buildResponse(DeleteConfigDocumentResponse response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }

}
