/*
 * Serializes a datasource metadata result into the REST reply sent on the channel given at
 * construction.
 */
package io.siren.federate.connector.rest.catalog;

import io.siren.federate.connector.datasource2.DatasourceMetadataHandler;
import io.siren.federate.connector.metadata.DatasourceMetadataResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Renders a DatasourceMetadataResponse as the REST reply. The status comes from isFound alone.
 */
class MetadataListener extends RestBuilderListener<DatasourceMetadataResponse> {

    /**
     * Passes the channel to RestBuilderListener, which opens the builder and sends the response
     * returned by buildResponse.
     */
    MetadataListener(final DatasourceMetadataHandler outer, RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(DatasourceMetadataResponse response, XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // Example: isFound() false yields 404, yet the builder already holds the rendered
        // response, so the client still gets a body.
        return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    /**
     * Overrides the base hook and forwards unchanged.
     */
    @Override
    public RestResponse buildResponse(DatasourceMetadataResponse actionResponse, XContentBuilder builder) throws Exception {
        return toRestResponse(actionResponse, builder);
    }
}
