/*
 * Serves PUT and POST requests on a subclass-given path by sending the request body and id to an
 * encrypt action through the cluster admin client. The action type is injected, so subclasses
 * decide which document kind is encrypted. A successful response is always answered with status
 * 200 and the serialised response; failures go through the RestBuilderListener failure path.
 */
package io.siren.federate.connector.rest.configdocument;

import static org.elasticsearch.rest.RestRequest.Method.POST;
import static org.elasticsearch.rest.RestRequest.Method.PUT;

import java.util.Arrays;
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
import org.elasticsearch.xcontent.XContentType;

import io.siren.federate.connector.action.configdocument.encrypt.ConfigDocumentEncryptRequest;
import io.siren.federate.connector.action.configdocument.encrypt.ConfigDocumentEncryptResponse;

public abstract class EncryptConfigDocumentRestHandler extends BaseRestHandler {

    private final String path;
    private final ActionType<ConfigDocumentEncryptResponse> encryptAction;

    public EncryptConfigDocumentRestHandler(String path, RestController controller, ActionType<ConfigDocumentEncryptResponse> encryptAction){
        this.path = path;
        this.encryptAction = encryptAction;
    }

    @Override
    public List<Route> routes() {
        // Both methods map to the same handling, so PUT and POST behave identically.
        return Collections.unmodifiableList(Arrays.asList(
                new Route(PUT, path),
                new Route(POST, path)

        ));

    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // The body is always declared as JSON, whatever content type the client sent; the put
        // handler, by contrast, uses the request's own content type.
        ConfigDocumentEncryptRequest encryptConfigDocumentRequest = new ConfigDocumentEncryptRequest(request.param("id"), request.content(), XContentType.JSON);

        return channel ->
                client.admin().cluster().execute(encryptAction, encryptConfigDocumentRequest, new RestBuilderListener<ConfigDocumentEncryptResponse>(channel) {
                    @Override
                    public RestResponse buildResponse(ConfigDocumentEncryptResponse response, XContentBuilder builder) throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // No flag in the response changes the status, so every successful
                        // encryption returns 200.
                        return new RestResponse(RestStatus.OK, builder);
                    }
                });

    }

}
