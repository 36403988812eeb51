/*
 * Renders an index lookup result as a REST reply, 200 if the response reports it found, 404 if
 * not, with the response's XContent as body.
 */
package io.siren.federate.connector.rest.index;

import io.siren.federate.connector.action.index.get.GetIndexResponse2;
import io.siren.federate.connector.index.RestIndexGetAction;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The base class creates the builder from the channel and sends whatever buildResponse returns.
 */
class GetIndexListener extends RestBuilderListener<GetIndexResponse2> {

    GetIndexListener(final RestIndexGetAction outer, RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(GetIndexResponse2 response, XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    /**
     * Just delegates; an exception from toXContent propagates to the base listener's failure
     * handling.
     */
    @Override
    public RestResponse buildResponse(GetIndexResponse2 actionResponse, XContentBuilder builder) throws Exception {
        return toRestResponse(actionResponse, builder);
    }
}
