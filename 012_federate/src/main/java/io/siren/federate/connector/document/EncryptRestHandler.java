/*
 * Accepts PUT or POST on a path chosen by the subclass and forwards the request body, tagged as
 * JSON, together with the id parameter to a cluster-level encrypt action for a config document.
 * The routes and the action are fixed at construction. prepareRequest builds the request
 * immediately and returns a consumer that executes the action once Elasticsearch hands it a
 * channel. A successful response is serialized into the builder and answered with status 200;
 * failures reach the channel through the listener's error path.
 */
package io.siren.federate.connector.document;

import java.io.IOException;
import java.util.List;

import io.siren.federate.connector.action.config.encrypt.EncryptConfigDocumentRequest;
import io.siren.federate.connector.action.config.encrypt.EncryptConfigDocumentResponse;
import io.siren.federate.connector.action.config.encrypt.EncryptConfigRequestBuilder;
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

public abstract class EncryptRestHandler extends BaseRestHandler {

    private final ActionType<EncryptConfigDocumentResponse> encryptAction;
    private final List<Route> routes;

    public EncryptRestHandler(final String path, final Settings settings,
                              final RestController controller, final ActionType<EncryptConfigDocumentResponse> encryptAction) {
        // Both verbs are registered on the same path, so PUT and POST behave identically.
        this.routes = List.of(new Route(RestRequest.Method.PUT, path), new Route(RestRequest.Method.POST, path));
        this.encryptAction = encryptAction;
    }

    @Override
    public List<Route> routes() {
        return routes;
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request,
                                                       final NodeClient client) throws IOException {
        final EncryptConfigDocumentRequest encryptConfigDocumentRequest =
                new EncryptConfigDocumentRequest(
                        request.param("id"), request.content(), XContentType.JSON);
        return channel -> client.admin().cluster().execute(encryptAction, encryptConfigDocumentRequest, new RestBuilderListener<EncryptConfigDocumentResponse>(channel) {
            @Override
            public final RestResponse buildResponse(final EncryptConfigDocumentResponse response, final XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                return new RestResponse(RestStatus.OK, builder);
            }
        });
    }
}
