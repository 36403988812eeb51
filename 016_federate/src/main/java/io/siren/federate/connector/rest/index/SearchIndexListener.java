/*
 * Serializes an index search result into the builder the channel supplies and returns it as the
 * REST reply.
 */
package io.siren.federate.connector.rest.index;

import io.siren.federate.connector.action.index.search.IndexSearchResponse;
import io.siren.federate.connector.index.RestIndexSearchAction;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Renders a IndexSearchResponse. A search reply always has status 200.
 */
class SearchIndexListener extends RestBuilderListener<IndexSearchResponse> {

    /**
     * The base listener owns the channel: it makes the builder and sends the response.
     */
    SearchIndexListener(final RestIndexSearchAction outer, RestChannel channel) {
        super(channel);
    }

    /**
     * The status ignores the response's contents; only the body varies.
     */
    public final RestResponse toRestResponse(IndexSearchResponse response, XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        return new RestResponse(RestStatus.OK, builder);
    }

    /**
     * Success hook of the base class, delegating to toRestResponse; exceptions go to the failure
     * path.
     */
    @Override
    public RestResponse buildResponse(IndexSearchResponse actionResponse, XContentBuilder builder) throws Exception {
        return toRestResponse(actionResponse, builder);
    }
}
