/*
 * Writes an index default-query result to the REST channel as a JSON body, with status 200 when
 * found and 404 when not.
 */
package io.siren.federate.connector.rest.index;

import io.siren.federate.connector.action.index.defaultquery.DefaultQueryResponse;
import io.siren.federate.connector.index.RestIndexDefaultQueryAction;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Receives a DefaultQueryResponse; the base class calls buildResponse on success and sends what it
 * returns.
 */
class DefaultQueryListener extends RestBuilderListener<DefaultQueryResponse> {

    DefaultQueryListener(final RestIndexDefaultQueryAction outer, RestChannel channel) {
        super(channel);
    }

    /**
     * Body first, status second; the status reads only isFound, not the body.
     */
    public final RestResponse toRestResponse(DefaultQueryResponse response, XContentBuilder builder) throws Exception {
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    @Override
    public RestResponse buildResponse(DefaultQueryResponse actionResponse, XContentBuilder builder) throws Exception {
        return toRestResponse(actionResponse, builder);
    }
}
