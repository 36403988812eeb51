/*
 * Serves POST requests on a datasource's metadata path. It reads the id from the path and optional
 * catalog and schema parameters, builds a MetadataRequest and runs MetadataAction through the
 * cluster admin client. The reply body is the response's own XContent, sent with 200 when the
 * response reports found and 404 otherwise. The constructor keeps neither argument, so routes()
 * alone tells the REST layer where this handler sits.
 */
package io.siren.federate.connector.datasource.handler;

import java.io.IOException;
import java.util.List;

import io.siren.federate.connector.transport.metadata.MetadataAction;
import io.siren.federate.connector.transport.metadata.MetadataRequest;
import io.siren.federate.connector.transport.metadata.MetadataResponse;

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

public class DatasourceMetadataHandler extends BaseRestHandler implements DatasourcePaths {

    public static final String METADATA_PATH = BASE_PATH + "/{id}/_metadata";

    public DatasourceMetadataHandler(final Settings settings,
                                     final RestController controller) {
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.POST, METADATA_PATH));
    }

    @Override
    public String getName() {
        return "datasource_metadata_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request,
                                                 final NodeClient client) throws IOException {
        // Catalog and schema stay null when absent, so a bare request passes nulls to
        // MetadataRequest. Reading a present parameter also marks it consumed, which
        // BaseRestHandler checks before it accepts the request.
        String catalog = null;
        if (request.hasParam("catalog")) {
            catalog = request.param("catalog");
        }

        String schema = null;
        if (request.hasParam("schema")) {
            schema = request.param("schema");
        }

        // The id comes from the {id} path segment, so it is always present when this route
        // matched.
        final MetadataRequest metadataRequest = new MetadataRequest(request.param("id"), catalog, schema);

        // The request is built eagerly here, but the action runs only when the returned consumer
        // is invoked with the channel.
        return channel -> client.admin().cluster().execute(MetadataAction.INSTANCE, metadataRequest,
                new RestBuilderListener<MetadataResponse>(channel) {

                    @Override
                    public RestResponse buildResponse(final MetadataResponse response,
                        final XContentBuilder builder) throws Exception {

                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);

                        // The body is written before the status is chosen, so a 404 still carries
                        // the serialized response.
                        return new RestResponse(response.getFound() ? RestStatus.OK : RestStatus.NOT_FOUND,
                                builder);
                    }
                });
    }
}
