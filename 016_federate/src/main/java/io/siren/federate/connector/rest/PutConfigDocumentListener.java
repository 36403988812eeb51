/*
 * Converts a put result into a REST reply with the response's XContent as body, and status 201
 * when a new document was created and 200 otherwise.
 */
package io.siren.federate.connector.rest;

import io.siren.federate.connector.action.configdocument.put.ConfigDocumentPutAction;
import io.siren.federate.connector.rest.configdocument.PutConfigDocumentRestHandler;

import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class PutConfigDocumentListener extends RestBuilderListener<ConfigDocumentPutAction> {

    PutConfigDocumentListener(final PutConfigDocumentRestHandler<?> restAction, final RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(final ConfigDocumentPutAction response, final XContentBuilder builder)
            throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // isCreated alone chooses the status; the body is the same in both cases.
        return new RestResponse(response.isCreated() ? RestStatus.CREATED : RestStatus.OK, builder);
    }

    @Override
    public RestResponse buildResponse(ConfigDocumentPutAction response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }

}
