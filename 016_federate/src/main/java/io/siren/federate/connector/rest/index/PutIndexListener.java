/*
 * Returns the outcome of an index put over REST, with the serialized response as body and a status
 * showing whether the index was newly created.
 */
package io.siren.federate.connector.rest.index;

import io.siren.federate.connector.action.index.put.IndexPutResponse;
import io.siren.federate.connector.index.RestIndexPutAction;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Renders a IndexPutResponse. Unlike the other index listeners, it never answers 404.
 */
class PutIndexListener extends RestBuilderListener<IndexPutResponse> {

    PutIndexListener(final RestIndexPutAction outer, RestChannel channel) {
        super(channel);
    }

    public final RestResponse toRestResponse(IndexPutResponse response, XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // Example: isCreated() true gives 201 CREATED, false gives 200 OK; no other status is
        // chosen here.
        return new RestResponse(response.isCreated() ? RestStatus.CREATED : RestStatus.OK, builder);
    }

    /**
     * Called by the base listener with a builder from the channel; forwards unchanged.
     */
    @Override
    public RestResponse buildResponse(IndexPutResponse actionResponse, XContentBuilder builder) throws Exception {
        return toRestResponse(actionResponse, builder);
    }
}
