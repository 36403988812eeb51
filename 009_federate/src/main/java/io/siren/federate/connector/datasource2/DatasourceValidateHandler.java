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

import io.siren.federate.connector.action.datasource.validate.ConnectorQueryResponse;
import io.siren.federate.connector.action.datasource.validate.DatasourceRequest;
import io.siren.federate.connector.action.datasource.validate.DatasourceValidateAction;

public class DatasourceValidateHandler  extends AbstractDatasourceHandler {

    public static final String VALIDATE_PATH = DATASOURCE_PATH.concat("/{id}/_validate");

    public DatasourceValidateHandler(final Settings settings, final RestController controller) {
    }

    @Override
    public List<Route> routes() {
        // Registered for POST only, on /_siren/connector/datasource/{id}/_validate.
        return List.of(new Route(RestRequest.Method.POST, VALIDATE_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // version is optional, and null means no version was given. A non-numeric value makes
        // Long.parseLong throw before the action runs.
        Long version = null;
        if (request.hasParam("version")) {
            version = Long.parseLong(request.param("version"));
        }

        final DatasourceRequest validateDatasourceRequest = new DatasourceRequest(request.param("id"), version);

        return channel -> {
            client.admin().cluster().execute(DatasourceValidateAction.INSTANCE, validateDatasourceRequest, new RestBuilderListener<ConnectorQueryResponse>(channel) {
                @Override
                public final RestResponse buildResponse(final ConnectorQueryResponse response, final XContentBuilder builder) throws Exception {
                    response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                    // A result that is not valid is reported as 404, with the response body still
                    // written. Clients must read the body to tell why.
                    return new RestResponse(response.isValid() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                }
            });
        };
    }
}
