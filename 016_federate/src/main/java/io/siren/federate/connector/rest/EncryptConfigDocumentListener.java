/*
 * Converts an encrypt result into a REST reply with the response's own XContent as body; the
 * status is always 200 whatever the response holds, so any other status can only come through the
 * listener's failure path.
 */
package io.siren.federate.connector.rest;

import io.siren.federate.connector.action.configdocument.encrypt.ConfigDocumentEncryptResponse;
import io.siren.federate.connector.rest.configdocument.EncryptConfigDocumentRestHandler;

import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class EncryptConfigDocumentListener extends RestBuilderListener<ConfigDocumentEncryptResponse> {

    EncryptConfigDocumentListener(final EncryptConfigDocumentRestHandler restAction, final RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(final ConfigDocumentEncryptResponse response, final XContentBuilder builder)
            throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        return new RestResponse(RestStatus.OK, builder);
    }

    /**
     * The RestBuilderListener hook, called with a builder from the channel; it forwards to
     * toRestResponse.
     */
    @Override
    public RestResponse buildResponse(ConfigDocumentEncryptResponse response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }

}
