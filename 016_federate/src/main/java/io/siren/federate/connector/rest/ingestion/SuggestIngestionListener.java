/*
 * Converts a transform-suggestion result into the REST reply written to the channel given at
 * construction.
 */
package io.siren.federate.connector.rest.ingestion;

import io.siren.federate.connector.ingestion2.DatasourceSuggestTransformsAction;
import io.siren.federate.connector.suggest.SuggestTransformResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Renders a SuggestTransformResponse. isFound alone picks 200 or 404, whatever the suggestions
 * contain.
 */
class SuggestIngestionListener extends RestBuilderListener<SuggestTransformResponse> {

    /**
     * The base listener keeps the channel and later calls buildResponse with a builder made from
     * it.
     */
    SuggestIngestionListener(final DatasourceSuggestTransformsAction outer, RestChannel channel) {
        super(channel);
    }

    /**
     * Serializes before deciding the status, so a 404 reply still carries the rendered response.
     */
    public final RestResponse toRestResponse(SuggestTransformResponse response, XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    /**
     * Forwards unchanged; thrown exceptions reach the base listener's failure handling.
     */
    @Override
    public RestResponse buildResponse(SuggestTransformResponse actionResponse, XContentBuilder builder) throws Exception {
        return toRestResponse(actionResponse, builder);
    }
}
