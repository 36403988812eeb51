/*
 * Turns the result of running an ingestion into the REST reply: the response is written as the
 * body and its found flag picks 200 or 404.
 */
package io.siren.federate.connector.rest.ingestion;

import io.siren.federate.connector.action.ingestion.run.RunIngestionResponse;
import io.siren.federate.connector.ingestion.rest.RunIngestionRestHandler;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class RunIngestionListener extends RestBuilderListener<RunIngestionResponse> {

    /**
     * The channel goes to the base listener, which builds and sends the reply.
     */
    RunIngestionListener(final RunIngestionRestHandler outer, RestChannel channel) {
        super(channel);
    }

    /**
     * Final, so the found-to-status mapping stays fixed.
     */
    public final RestResponse toRestResponse(RunIngestionResponse response, XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    /**
     * Invoked once per successful action result; it only forwards.
     */
    @Override
    public RestResponse buildResponse(RunIngestionResponse actionResponse, XContentBuilder builder) throws Exception {
        return toRestResponse(actionResponse, builder);
    }
}
