/*
 * Writes a DriverNodesResponse to the REST channel: the inherited RestBuilderListener supplies the
 * builder and calls buildResponse on success, which delegates to toRestResponse.
 */
package io.siren.federate.connector.datasource;

import io.siren.federate.connector.action.datasource.drivers.DriverNodesResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class DatasourceDriversListener extends RestBuilderListener<DriverNodesResponse> {

    DatasourceDriversListener(final DatasourceDriversAction owner, RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(
        DriverNodesResponse diResponse, 
        XContentBuilder builder) 
        throws Exception 
    {
        // EMPTY_PARAMS means the response is serialized with no format options taken from the
        // request.
        diResponse.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // The status is 200 whatever the response holds; no field of it is consulted to choose
        // another code.
        return new RestResponse(RestStatus.OK, builder);
    } 

    @Override
    public RestResponse buildResponse(DriverNodesResponse response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
        
    }
    
}
