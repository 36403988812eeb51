/*
 * Reports the result of an index delete over REST, with the serialized response as the body of the
 * reply.
 */
package io.siren.federate.connector.rest.index;

import io.siren.federate.connector.action.index.delete.DeleteIndexResponse;
import io.siren.federate.connector.index.RestIndexDeleteAction;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Renders a DeleteIndexResponse. The outcome of the delete is reported only through isAcknowledged.
 */
class DeleteIndexListener extends RestBuilderListener<DeleteIndexResponse> {

    DeleteIndexListener(final RestIndexDeleteAction outer, RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(DeleteIndexResponse response, XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // Example: isAcknowledged() true gives 200, false gives 404, with the serialized response
        // as body in both cases.
        return new RestResponse(response.isAcknowledged() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    /**
     * Base-class hook on success; forwards to toRestResponse so the status rule lives in one final
     * method.
     */
    @Override
    public RestResponse buildResponse(DeleteIndexResponse actionResponse, XContentBuilder builder) throws Exception {
        return toRestResponse(actionResponse, builder);
    }
}
