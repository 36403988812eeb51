/*
 * Writes an IndexPutResponse for the index put endpoint; buildResponse forwards to toRestResponse.
 */
package io.siren.federate.connector.index;

import io.siren.federate.connector.action.index.put.IndexPutResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class PutIndexListener extends RestBuilderListener<IndexPutResponse> {
    PutIndexListener(final PutIndexAction owner, RestChannel channel) {
        super(channel);
    }

    public final RestResponse 
        toRestResponse(IndexPutResponse response, XContentBuilder builder
    ) throws Exception  
    {
        // The body is built before the status is chosen, so both outcomes carry it.
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // Gives 201 when isCreated is true and 200 otherwise; unlike the get and delete listeners,
        // no branch here returns 404.
        return new RestResponse(response.isCreated() ? RestStatus.CREATED : RestStatus.OK, builder);
    }

    @Override
    public RestResponse buildResponse(IndexPutResponse response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }
    
}
