/*
 * Exposes a search over configuration documents through HTTP GET. Subclasses supply parseRequest,
 * which turns the incoming REST request into the typed search request. prepareRequest calls it
 * once, then runs the given search action through the cluster admin client and writes the response
 * as XContent with status 200. The request and response type parameters match those of the search
 * action passed to the constructor.
 */
package io.siren.federate.connector.rest.handler;

import java.io.IOException;

import io.siren.federate.connector.action.config.search.SearchConfigRequest;
import io.siren.federate.connector.action.config.search.SearchConfigRequestBuilder;
import io.siren.federate.connector.action.config.search.SearchConfigResponse;
import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

/**
 * Abstract REST handler for searching configuration documents.
 */
public abstract class AbstractSearchConfigRestHandler<Request extends SearchConfigRequest<Request>,
    Response extends SearchConfigResponse, Builder extends SearchConfigRequestBuilder<Builder, Request, Response>>
        extends BaseRestHandler {

    /**
     * The action every parsed request is executed with; its response type is the handler's
     * Response parameter.
     */
    private final ActionType<Response> searchAction;

    /**
     * Creates the action to Get these specific documents.
     * @param path          The specific path for this action.
     * @param settings      The settings for the node
     * @param controller    The controller to register this action.
     * @param searchAction  The specific action to create
     */
    public AbstractSearchConfigRestHandler(final String path, final Settings settings, final RestController controller,
                                           final ActionType<Response> searchAction) {
        super(settings);
        // Only GET is registered for the path.
        controller.registerHandler(RestRequest.Method.GET, path, this);
        this.searchAction = searchAction;
    }

    /**
     * Called while the request is being prepared, before the channel consumer is returned, so a
     * malformed request fails there and the action never runs.
     */
    protected abstract Request parseRequest(RestRequest request);

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest restRequest, final NodeClient client) throws IOException {
        final Request request = parseRequest(restRequest);

        return channel -> client.admin().cluster().execute(searchAction,
            request,
            new RestBuilderListener<Response>(channel) {
                @Override
                public RestResponse buildResponse(final Response response, final XContentBuilder builder) throws Exception {
                    response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                    // A search always answers 200, with no not-found status as the get handler
                    // has; an empty result is still a normal response.
                    return new BytesRestResponse(RestStatus.OK, builder);
                }
            });
    }
}
