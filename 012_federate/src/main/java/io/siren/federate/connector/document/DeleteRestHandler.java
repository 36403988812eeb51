/*
 * Maps an HTTP DELETE on a path chosen by the subclass to a cluster-level delete action for the
 * config document named by the id parameter, optionally pinned to a version. The constructor fixes
 * the route and the action, Elasticsearch calls routes() to register the handler, and it calls
 * prepareRequest once per request. The request is built eagerly, so a malformed version fails
 * before anything runs. The action itself runs only when the returned consumer is given a channel.
 */
package io.siren.federate.connector.document;

import java.io.IOException;
import java.util.List;

import io.siren.federate.connector.action.config.delete.DeleteAction;
import io.siren.federate.connector.action.config.delete.DeleteConfigRequest;
import io.siren.federate.connector.action.config.delete.DeleteConfigResponse;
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

public abstract class DeleteRestHandler extends BaseRestHandler {

    private final DeleteAction deleteAction;
    private final List<Route> routes;

    public DeleteRestHandler(final String path, final Settings settings,
                             final RestController controller, final DeleteAction deleteAction) {
        this.routes = List.of(new Route(RestRequest.Method.DELETE, path));
        this.deleteAction = deleteAction;
    }

    @Override
    public List<Route> routes() {
        return routes;
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request,
                                                       final NodeClient client) throws IOException {
        // Stays null when the version parameter is absent, so the request carries no version; a
        // non-numeric value such as "abc" makes parseLong throw NumberFormatException.
        Long version = null;
        if (request.hasParam("version")) {
            version = Long.parseLong(request.param("version"));
        }
        final DeleteConfigRequest deleteRequest = new DeleteConfigRequest(request.param("id"), version);
        return channel -> client.admin().cluster().execute(deleteAction, deleteRequest, new RestBuilderListener<DeleteConfigResponse>(channel) {
            @Override
            public final RestResponse buildResponse(final DeleteConfigResponse response, final XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                // A response that found no document is still rendered as a body, but with status
                // 404 instead of 200.
                return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
            }
        });
    }
}
