/*
 * Converts a GetTableResponse into the HTTP reply for the resource metadata endpoint, with
 * buildResponse handing over to toRestResponse once the table action succeeds.
 */
package io.siren.federate.connector.datasource;

import io.siren.federate.connector.tables.GetTableResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class DatasourceResourceMetadataListener extends RestBuilderListener<GetTableResponse> {

    DatasourceResourceMetadataListener(final DatasourceResourceMetadataAction owner, RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(
        GetTableResponse metadataResponse, 
        XContentBuilder builder) 
        throws Exception 
    {
        metadataResponse.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // The body is written before the status is chosen, so a table that is not found still
        // returns its serialized response, but with 404 instead of 200.
        return new RestResponse(metadataResponse.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    @Override
    public RestResponse buildResponse(GetTableResponse response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }
}
