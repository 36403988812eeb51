/*
 * Converts a config document search result into a REST reply carrying the response's XContent,
 * always with status 200.
 */
package io.siren.federate.connector.rest;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchResponse;
import io.siren.federate.connector.rest.configdocument.SearchConfigDocumentRestHandler;

import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Raw listener type. buildResponse casts to ConfigSearchResponse, so this must only be
 * completed with that type.
 */
class SearchConfigDocumentListener extends RestBuilderListener {

    SearchConfigDocumentListener(final SearchConfigDocumentRestHandler<?, ?, ?> restAction, final RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(final ConfigSearchResponse<?> response, final XContentBuilder builder)
            throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // The status does not depend on the response, so success is always 200; other statuses
        // come only from the failure path.
        return new RestResponse(RestStatus.OK, builder);
    }

    @Override
    public RestResponse buildResponse(Object response, XContentBuilder builder) throws Exception {
        // Once the cast succeeds, toRestResponse does the typed serialisation.
        return toRestResponse((ConfigSearchResponse<?>) response, builder);
    }

}
