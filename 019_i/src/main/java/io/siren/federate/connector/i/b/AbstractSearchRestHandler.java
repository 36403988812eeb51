/*
 * Base for GET endpoints that turn a REST request into a config search request and run it as a
 * cluster admin action. A subclass supplies the route path and action through the constructor and
 * builds the request in createRequest. prepareRequest calls createRequest eagerly, then returns a
 * consumer that executes the action and writes the response as the body with status 200. Errors
 * from the action go through the listener's inherited failure handling, not through these methods.
 */
package io.siren.federate.connector.i.b;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.action.configdocument.search.ConfigSearchRequest;
import io.siren.federate.connector.action.configdocument.search.ConfigSearchRequestBuilder;
import io.siren.federate.connector.action.configdocument.search.ConfigSearchResponse;

public abstract class AbstractSearchRestHandler<
        Request extends ConfigSearchRequest<Request>,
        Response extends ConfigSearchResponse<?>,
        Builder extends ConfigSearchRequestBuilder<Builder, Request, Response>>
        extends BaseRestHandler {

    /**
     * Action run for every request this handler receives; its response type fixes what
     * toRestResponse renders.
     */
    private final ActionType<Response> searchAction;
    private final String path;

    public AbstractSearchRestHandler(String path, RestController restController, ActionType<Response> searchAction) {
        this.path = path;
        this.searchAction = searchAction;
    }

    /**
     * Called once per request inside prepareRequest, before the channel consumer exists, so any
     * parameters it reads count as consumed when BaseRestHandler checks for unrecognized ones.
     */
    protected abstract Request createRequest(RestRequest request);

    @Override
    public List<Route> routes() {
        return Collections.singletonList(
                new Route(RestRequest.Method.GET, path)
        );
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        Request searchRequest = createRequest(request);

        return channel -> client.admin().cluster().execute(searchAction, searchRequest, new RestBuilderListener<Response>(channel) {
            @Override
            public final RestResponse buildResponse(Response response, XContentBuilder builder) throws Exception {
                return toRestResponse(response, builder);
            }

            public final RestResponse toRestResponse(Response response, XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);

                return new RestResponse(RestStatus.OK,  builder);
            }
        });
    }
}
