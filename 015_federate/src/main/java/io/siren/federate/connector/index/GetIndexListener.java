/*
 * Renders a GetIndexResponse2 for the index get endpoint; buildResponse simply forwards to
 * toRestResponse.
 */
package io.siren.federate.connector.index;

import io.siren.federate.connector.action.index.get.GetIndexResponse2;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class GetIndexListener extends RestBuilderListener<GetIndexResponse2> {
    GetIndexListener(final GetIndexAction2 owner, RestChannel channel) {
        super(channel);
    }

    public final RestResponse 
        toRestResponse(GetIndexResponse2 getResponse, XContentBuilder builder
    ) throws Exception  
    {
        getResponse.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // The response is serialized first in every case; isFound then picks 200, or 404 for an
        // unknown id, and the body is sent either way.
        return new RestResponse(getResponse.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    /**
     * RestBuilderListener calls this only after the action succeeds; failures take the listener's
     * error path instead.
     */
    @Override
    public RestResponse buildResponse(GetIndexResponse2 response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }
    
}
