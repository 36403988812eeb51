/*
 * Turns a driver-nodes action result into the REST reply on its channel, with status 200.
 */
package io.siren.federate.connector.rest.catalog;

import io.siren.federate.connector.action.datasource.drivers.DriverNodesResponse;
import io.siren.federate.connector.rest.DatasourceDriversHandler;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Renders a DriverNodesResponse. Like the types listener, it never reports 404.
 */
class DataSourceDriversListener extends RestBuilderListener<DriverNodesResponse> {

    /**
     * The base listener uses this channel to create the builder given to buildResponse and to send
     * the returned response.
     */
    DataSourceDriversListener(final DatasourceDriversHandler outer, RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(DriverNodesResponse response, XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        return new RestResponse(RestStatus.OK, builder);
    }

    /**
     * Called by the base listener on success; it only forwards to toRestResponse, and exceptions
     * thrown here take the listener's failure path.
     */
    @Override
    public RestResponse buildResponse(DriverNodesResponse actionResponse, XContentBuilder builder) throws Exception {
        return toRestResponse(actionResponse, builder);
    }
}
