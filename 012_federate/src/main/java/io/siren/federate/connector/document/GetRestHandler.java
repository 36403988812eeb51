/*
 * Serves an HTTP GET on a path chosen by the subclass by running a cluster-level get action for
 * the config document named by the id parameter, optionally at a given version. The type parameter
 * lets subclasses pair the handler with an action whose response specializes GetConfigResponse,
 * while the request type stays GetConfigRequest. The request is built when prepareRequest runs,
 * and the action executes only once the returned consumer receives a channel.
 */
package io.siren.federate.connector.document;

import java.io.IOException;
import java.util.List;

import io.siren.federate.connector.get.GetConfigRequest;
import io.siren.federate.connector.get.GetConfigRequestBuilder;
import io.siren.federate.connector.get.GetConfigResponse;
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

public abstract class GetRestHandler<Response extends GetConfigResponse>
    extends BaseRestHandler {

    private final ActionType<Response> getAction;
    private final List<Route> routes;

    public GetRestHandler(final String path, final Settings settings,
                          final RestController controller,
                          final ActionType<Response> getAction) {
        this.routes = List.of(new Route(RestRequest.Method.GET, path));
        this.getAction = getAction;
    }

    @Override
    public List<Route> routes() {
        return routes;
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request,
                                                       final NodeClient client) throws IOException {
        // Null means no version was asked for; a value like "7" becomes 7L, and a non-numeric
        // value throws NumberFormatException before any action runs.
        Long version = null;
        if (request.hasParam("version")) {
            version = Long.parseLong(request.param("version"));
        }
        final GetConfigRequest getRequest = new GetConfigRequest(request.param("id"), version);
        return channel -> client.admin().cluster().execute(getAction, getRequest, new RestBuilderListener<Response>(channel) {
            @Override
            public final RestResponse buildResponse(final Response response, final XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                // A missing document yields 404 and a found one yields 200; the serialized
                // response is the body in both cases.
                return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
            }
        });
    }
}
