/*
 * Turns a DefaultQueryResponse into the reply for the index default query endpoint, delegating
 * from buildResponse to toRestResponse.
 */
package io.siren.federate.connector.index;

import io.siren.federate.connector.action.index.defaultquery.DefaultQueryResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

class IndexDefaultQueryListener extends RestBuilderListener<DefaultQueryResponse> {
    IndexDefaultQueryListener(final IndexDefaultQueryAction owner, RestChannel channel) {
        super(channel);
    }

    public final RestResponse 
        toRestResponse(DefaultQueryResponse getResponse, XContentBuilder builder
    ) throws Exception  
    {
        getResponse.toXContent(builder, ToXContent.EMPTY_PARAMS);
        // Uses 200 when isFound is true and 404 otherwise; in both cases the body is the response
        // serialized on the line above.
        return new RestResponse(getResponse.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
    }

    /**
     * Reached only when the default-query action succeeds.
     */
    @Override
    public RestResponse buildResponse(DefaultQueryResponse response, XContentBuilder builder) throws Exception {
        return toRestResponse(response, builder);
    }

}
