/*
 * Accepts PUT or POST on /_siren/connector/datasource/{id}/_encrypt, wraps the id and the raw
 * request body in an encrypt request, and runs the datasource encrypt action on the cluster. The
 * reply is written back with status 200 once the action succeeds.
 */
package io.siren.federate.connector.datasource2;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

import io.siren.federate.connector.action.configdocument.encrypt.ConfigDocumentEncryptRequest;
import io.siren.federate.connector.action.configdocument.encrypt.ConfigDocumentEncryptResponse;
import io.siren.federate.connector.action.datasource.encrypt.EncryptDatasourceAction;

public class DatasourceEncryptHandler extends AbstractDatasourceHandler {

    public static final String ENCRYPT_PATH = DATASOURCE_PATH.concat("/{id}/_encrypt");

    public DatasourceEncryptHandler(final Settings settings, final RestController controller) {
        super(settings);
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.PUT, ENCRYPT_PATH), new Route(RestRequest.Method.POST, ENCRYPT_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // The body is always labelled JSON here, whatever content type the client declared,
        // whereas the put handler passes the request's own content type on; a body in another
        // format is handed to the action labelled as JSON.
        final ConfigDocumentEncryptRequest encryptDatasourceRequest = new ConfigDocumentEncryptRequest(request.param("id"), request.content(), XContentType.JSON);
        return channel -> {
            client.admin().cluster().execute(EncryptDatasourceAction.INSTANCE, encryptDatasourceRequest, new RestBuilderListener<ConfigDocumentEncryptResponse>(channel) {
                @Override
                public final RestResponse buildResponse(final ConfigDocumentEncryptResponse response, final XContentBuilder builder) throws Exception {
                    response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                    // No found or not-found distinction is made: every response that reaches this
                    // point is reported as 200.
                    return new RestResponse(RestStatus.OK, builder);
                }
            });
        };
    }
}
