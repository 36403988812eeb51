/*
 * Renders a DatasourceTypesResponse for the datasource types endpoint; RestBuilderListener calls
 * buildResponse on success, which delegates to toRestResponse.
 */
package io.siren.federate.connector.datasource;

import io.siren.federate.connector.action.datasource.types.DatasourceTypesResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class DatasourceTypesListener extends RestBuilderListener<DatasourceTypesResponse> {

    DatasourceTypesListener(final DatasourceTypesAction owner, RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(
        DatasourceTypesResponse dtResponse, 
        XContentBuilder builder) 
        throws Exception 
    {
        // Serialization uses EMPTY_PARAMS, so no request options reach the output.
        dtResponse.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // Always replies 200 with the serialized response; the response content never changes the
        // status code.
        return new RestResponse(RestStatus.OK, builder);
    }   
    @Override
    public RestResponse buildResponse(DatasourceTypesResponse response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }
    
}
