package io.siren.federate.connector.document;

import java.io.IOException;

import io.siren.federate.connector.action.config.encrypt.EncryptConfigDocumentRequest;
import io.siren.federate.connector.action.config.encrypt.EncryptConfigDocumentResponse;
import io.siren.federate.connector.action.config.encrypt.EncryptConfigRequestBuilder;
import org.elasticsearch.action.Action;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

/**
 * Registers for both PUT and POST on the same path. Both methods take the request body as the
 * document to encrypt.
 */
public abstract class EncryptRestHandler extends BaseRestHandler {

    private final Action<EncryptConfigDocumentRequest, EncryptConfigDocumentResponse, EncryptConfigRequestBuilder> encryptAction;

    public EncryptRestHandler(final String path, final Settings settings,
                              final RestController controller, final Action<EncryptConfigDocumentRequest, EncryptConfigDocumentResponse, EncryptConfigRequestBuilder> encryptAction) {
        super(settings);
        controller.registerHandler(RestRequest.Method.PUT, path, this);
        controller.registerHandler(RestRequest.Method.POST, path, this);
        this.encryptAction = encryptAction;
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request,
                                                       final NodeClient client) throws IOException {
        // The body is always read as JSON, whatever content type the request declares. No version
        // parameter is read here.
        final EncryptConfigDocumentRequest encryptConfigDocumentRequest =
                new EncryptConfigDocumentRequest(
                        request.param("id"), request.content(), XContentType.JSON);
        return channel -> client.admin().cluster().execute(encryptAction, encryptConfigDocumentRequest, new RestBuilderListener<EncryptConfigDocumentResponse>(channel) {
            @Override
            public final RestResponse buildResponse(final EncryptConfigDocumentResponse response, final XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                // Success is always 200. Errors go through the listener's failure handling
                // instead.
                return new BytesRestResponse(RestStatus.OK, builder);
            }
        });
    }
}
