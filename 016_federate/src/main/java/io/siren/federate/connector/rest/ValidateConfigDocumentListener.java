/*
 * Converts a validation result into a REST reply with the response's XContent as body; a valid
 * result gets 200 and an invalid one 404, so failed validation is reported with the same status a
 * missing document gets.
 */
package io.siren.federate.connector.rest;

import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import io.siren.federate.connector.rest.configdocument.ValidateConfigDocumentRestHandler;

import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class ValidateConfigDocumentListener extends RestBuilderListener<ConfigValidateResponse> {

    ValidateConfigDocumentListener(final ValidateConfigDocumentRestHandler restAction, final RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(final ConfigValidateResponse response, final XContentBuilder builder)
            throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // The serialised response is sent as the body even when the status is 404.
        return new RestResponse(response.isValid() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    @Override
    public RestResponse buildResponse(ConfigValidateResponse response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }

}
