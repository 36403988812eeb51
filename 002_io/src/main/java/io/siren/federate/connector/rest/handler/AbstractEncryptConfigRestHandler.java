/*
 * Exposes encryption of a configuration document over HTTP PUT and POST on one path. The handler
 * declares its routes through routes() instead of registering with the controller. Each request
 * packs the path id and the raw body into an EncryptConfigDocumentRequest, which the given action
 * runs through the cluster admin client. The response is always written with status 200.
 */
package io.siren.federate.connector.rest.handler;

import io.siren.federate.connector.action.config.encrypt.EncryptConfigDocumentRequest;
import io.siren.federate.connector.action.config.encrypt.EncryptConfigDocumentResponse;
import java.util.List;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

/**
 * Abstract REST handler for encrypting configuration documents.
 */
public abstract class AbstractEncryptConfigRestHandler extends BaseRestHandler {

    private final ActionType<EncryptConfigDocumentResponse> encryptAction;
    /**
     * Both routes share one path; the list is built once in the constructor and the same immutable
     * list is returned on every routes() call.
     */
    private final List<Route> routes;
    /**
     * Creates the action to PUT these specific documents.
     *
     * @param path The specific path for this action.
     * @param settings The settings for the node.
     * @param controller The controller to register this action.
     * @param encryptAction The specific encrypt action to create
     */
    public AbstractEncryptConfigRestHandler(final String path, final Settings settings, final RestController controller,
                                                final ActionType<EncryptConfigDocumentResponse> encryptAction) {
        // PUT and POST are treated alike; both reach prepareRequest and get the same handling.
        this.routes = List.of(new Route(RestRequest.Method.PUT, path), new Route(RestRequest.Method.POST, path));
        this.encryptAction = encryptAction;
    }

    @Override
    public List<Route> routes() {
        return routes;
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) {
        // The body is passed on as JSON whatever content type the client declared, and the id is
        // null when the path has no id placeholder.
        final EncryptConfigDocumentRequest encryptConfigDocumentRequest
                = new EncryptConfigDocumentRequest(request.param("id"), request.content(), XContentType.JSON);
        return channel ->
            client.admin().cluster().execute(
                    encryptAction, encryptConfigDocumentRequest,
                    new RestBuilderListener<EncryptConfigDocumentResponse>(channel) {
                        @Override
                        public RestResponse buildResponse(final EncryptConfigDocumentResponse response, final XContentBuilder builder) throws
                            Exception {
                            response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                            // Unlike the delete and get handlers, no status depends on the
                            // response; any response from the action is answered with 200.
                            return new RestResponse(RestStatus.OK, builder);
                        }
                    });
    }
}
