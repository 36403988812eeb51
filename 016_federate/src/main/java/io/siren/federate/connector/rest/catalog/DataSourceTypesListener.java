/*
 * Converts a datasource-types action result into the JSON body and status sent back on the REST
 * channel.
 */
package io.siren.federate.connector.rest.catalog;

import io.siren.federate.connector.action.datasource.types.DatasourceTypesResponse;
import io.siren.federate.connector.rest.DatasourceTypesHandler;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Renders a DatasourceTypesResponse. This response has no not-found case, so every successful
 * reply is 200.
 */
class DataSourceTypesListener extends RestBuilderListener<DatasourceTypesResponse> {

    /**
     * The base class keeps the channel; it creates the XContentBuilder handed to buildResponse and
     * sends the reply.
     */
    DataSourceTypesListener(final DatasourceTypesHandler outer, RestChannel channel) {
        super(channel);
    }

    /**
     * The body is serialized with EMPTY_PARAMS, so toXContent sees no extra rendering parameters;
     * the filled builder then becomes the response content.
     */
    public final RestResponse toRestResponse(DatasourceTypesResponse response, XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        return new RestResponse(RestStatus.OK, builder);
    }

    @Override
    public RestResponse buildResponse(DatasourceTypesResponse actionResponse, XContentBuilder builder) throws Exception {
        return toRestResponse(actionResponse, builder);
    }
}
