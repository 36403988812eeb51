package io.siren.federate.connector.document;

import java.io.IOException;

import io.siren.federate.connector.search.DocumentsResponse;
import io.siren.federate.connector.search.PagedSortRequest;
import io.siren.federate.connector.search.PagedSortRequestBuilder;
import org.elasticsearch.action.Action;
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
 * Read-only GET handler. Turning REST parameters into a request is left to subclasses.
 */
public abstract class SearchRestHandler<Request extends PagedSortRequest<Request>, Response extends DocumentsResponse, Builder extends PagedSortRequestBuilder<Builder, Request, Response>>
    extends BaseRestHandler {

    private final Action<Request, Response, Builder> searchAction;

    /**
     * Runs before the action is dispatched, so an exception thrown here fails the call without
     * executing anything.
     */
    protected abstract Request parseRequest(RestRequest restRequest);

    public SearchRestHandler(final String path, final Settings settings,
                             final RestController controller, final Action<Request, Response, Builder> searchAction) {
        super(settings);
        controller.registerHandler(RestRequest.Method.GET, path, this);
        this.searchAction = searchAction;
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest restRequest,
                                                       final NodeClient client) throws IOException {
        final Request request = parseRequest(restRequest);
        return channel -> client.admin().cluster().execute(searchAction, request, new RestBuilderListener<Response>(channel) {
            @Override
            public final RestResponse buildResponse(final Response response, final XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                // Success is always 200. Errors go through the listener's failure handling.
                return new BytesRestResponse(RestStatus.OK, builder);
            }
        });
    }
}
