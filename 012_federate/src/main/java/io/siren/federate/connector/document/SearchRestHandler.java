/*
 * Exposes a GET on a path chosen by the subclass that runs a cluster-level paged and sorted search
 * action and returns its documents response. Subclasses implement parseRequest to turn the REST
 * request into their request type, and the three type parameters tie that request, its response
 * and its builder together. Parsing happens when prepareRequest is called, so parse errors surface
 * before the action is executed on the channel.
 */
package io.siren.federate.connector.document;

import java.io.IOException;
import java.util.List;

import io.siren.federate.connector.search.DocumentsResponse;
import io.siren.federate.connector.search.PagedSortRequest;
import io.siren.federate.connector.search.PagedSortRequestBuilder;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

public abstract class SearchRestHandler<Request extends PagedSortRequest<Request>, Response extends DocumentsResponse, Builder extends PagedSortRequestBuilder<Builder, Request, Response>>
    extends BaseRestHandler {

    private final ActionType<Response> searchAction;
    private final List<Route> routes;

    /**
     * Invoked synchronously from prepareRequest for each incoming request; whatever it throws
     * propagates out of prepareRequest.
     */
    protected abstract Request parseRequest(RestRequest restRequest);

    public SearchRestHandler(final String path, final Settings settings,
                             final RestController controller, final ActionType<Response> searchAction) {
        this.routes = List.of(new Route(RestRequest.Method.GET, path));
        this.searchAction = searchAction;
    }

    @Override
    public List<Route> routes() {
        return routes;
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest restRequest,
                                                       final NodeClient client) throws IOException {
        // The parsed request is captured by the lambda, so the action receives exactly this
        // instance.
        final Request request = parseRequest(restRequest);
        return channel -> client.admin().cluster().execute(searchAction, request, new RestBuilderListener<Response>(channel) {
            @Override
            public final RestResponse buildResponse(final Response response, final XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                // A completed search is always answered with 200, regardless of what the response
                // contains.
                return new RestResponse(RestStatus.OK, builder);
            }
        });
    }
}
