/*
 * Sends a sample-ingestion result over REST, serializing it into the channel's builder before
 * setting the status.
 */
package io.siren.federate.connector.rest.ingestion;

import io.siren.federate.connector.action.ingestion.sample.SampleIngestionResponse;
import io.siren.federate.connector.ingestion2.DatasourceSampleAction;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Renders a SampleIngestionResponse. The status is 200 when getFound is true and 404 otherwise.
 */
class SampleIngestionListener extends RestBuilderListener<SampleIngestionResponse> {

    /**
     * Stores the channel in the base listener, which later supplies the builder and sends the
     * reply.
     */
    SampleIngestionListener(final DatasourceSampleAction outer, RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(SampleIngestionResponse response, XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // Uses getFound rather than isFound as the other listeners do; example: false yields 404
        // but the body written above is still sent.
        return new RestResponse(response.getFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    @Override
    public RestResponse buildResponse(SampleIngestionResponse actionResponse, XContentBuilder builder) throws Exception {
        return toRestResponse(actionResponse, builder);
    }
}
