/*
 * Handles POST on /_siren/connector/datasource/{id}/_validate by running the datasource validate
 * action for the datasource with that id. The id is wrapped in the same get-request type the get
 * handler uses. The action's answer is serialised and mapped to a status.
 */
package io.siren.federate.connector.datasource2;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import io.siren.federate.connector.action.datasource.validate.DatasourceValidateAction;

public class DatasourceValidateHandler  extends AbstractDatasourceHandler {

    public static final String VALIDATE_PATH = DATASOURCE_PATH.concat("/{id}/_validate");

    public DatasourceValidateHandler(final Settings settings, final RestController controller) {
        super(settings);
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.POST, VALIDATE_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // Only the id is passed to the action; any request body is ignored, so the datasource to
        // check can be named only by its id.
        final ConfigDocumentGetRequest validateDatasourceRequest = new ConfigDocumentGetRequest(request.param("id"));

        return channel -> {
            client.admin().cluster().execute(DatasourceValidateAction.INSTANCE, validateDatasourceRequest, new RestBuilderListener<ConfigValidateResponse>(channel) {
                @Override
                public final RestResponse buildResponse(final ConfigValidateResponse response, final XContentBuilder builder) throws Exception {
                    response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                    // Validity alone picks the status: a valid result gives 200 and an invalid one
                    // gives 404, and the serialised response is written in both cases.
                    return new RestResponse(response.isValid() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                }
            });
        };
    }
}
