/*
 * Sends a resource-metadata lookup result back over REST, writing the response into the channel's
 * builder before picking the status.
 */
package io.siren.federate.connector.rest.catalog;

import io.siren.federate.connector.action.metadata.ResourceMetadataResponse;
import io.siren.federate.connector.datasource2.RestDatasourceResourceMetadataAction;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Renders a ResourceMetadataResponse as the REST reply. The HTTP status depends only on isFound, never
 * on what the body contains.
 */
class GetMetadataListener extends RestBuilderListener<ResourceMetadataResponse> {

    GetMetadataListener(final RestDatasourceResourceMetadataAction outer, RestChannel channel) {
        super(channel);
    }

    /**
     * Final, so buildResponse always gets this mapping. The body is written before the status is
     * chosen, so a not-found reply still carries the serialized response.
     */
    public final RestResponse toRestResponse(ResourceMetadataResponse response, XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    /**
     * Entry point the base listener calls with a builder made from the channel; it just delegates.
     */
    @Override
    public RestResponse buildResponse(ResourceMetadataResponse actionResponse, XContentBuilder builder) throws Exception {
        return toRestResponse(actionResponse, builder);
    }
}
