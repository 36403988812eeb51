/*
 * Turns a DeleteIndexResponse into the HTTP reply for the index delete endpoint, with
 * buildResponse delegating to toRestResponse.
 */
package io.siren.federate.connector.index;

import io.siren.federate.connector.action.index.delete.DeleteIndexResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class DeleteIndexListener extends RestBuilderListener<DeleteIndexResponse> {
    DeleteIndexListener(final DeleteIndexAction owner, RestChannel channel) {
        super(channel);
    }

    public final RestResponse 
        toRestResponse(DeleteIndexResponse deleteResponse, XContentBuilder builder
    ) throws Exception  
    {
        // EMPTY_PARAMS means no request-level formatting options are applied.
        deleteResponse.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // An acknowledged delete gives 200, and an unacknowledged one sends the same serialized
        // body with 404, so the status, not the presence of a body, tells the cases apart.
        return new RestResponse(
                deleteResponse.isAcknowledged() ? RestStatus.OK : RestStatus.NOT_FOUND,
                builder
        );
    }

    @Override
    public RestResponse buildResponse(DeleteIndexResponse response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }
}
