/*
 * Handles POST on /_siren/connector/datasource/{id}/_metadata by asking the datasource metadata
 * action for the metadata of the datasource with that id, optionally narrowed by catalog and
 * schema query parameters. All three values are gathered into one request before the consumer is
 * returned. The reply is serialised with 200 when the datasource was found and 404 otherwise.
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

import io.siren.federate.connector.metadata.DatasourceMetadataAction;
import io.siren.federate.connector.metadata.DatasourceMetadataRequest;
import io.siren.federate.connector.metadata.DatasourceMetadataResponse;

public class DatasourceMetadataHandler extends AbstractDatasourceHandler {

    public static final String METADATA_PATH = DATASOURCE_PATH.concat("/{id}/_metadata");

    public DatasourceMetadataHandler(final Settings settings, final RestController controller) {
        super(settings);
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.POST, METADATA_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // Each optional parameter is read only when present and stays null otherwise. For example,
        // ?schema=public with no catalog gives catalog null and schema "public". Reading a present
        // parameter also marks it consumed, so the framework accepts it.
        String catalog = null;
        if (request.hasParam("catalog")) {
            catalog = request.param("catalog");
        }
        String schema = null;
        if (request.hasParam("schema")) {
            schema = request.param("schema");
        }
        final DatasourceMetadataRequest metadataRequest = new DatasourceMetadataRequest(request.param("id"), catalog, schema);
        return channel -> {
            client.admin().cluster().execute(DatasourceMetadataAction.INSTANCE, metadataRequest, new RestBuilderListener<DatasourceMetadataResponse>(channel) {
                @Override
                public final RestResponse buildResponse(final DatasourceMetadataResponse response, final XContentBuilder builder) throws Exception {
                    response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                    // Not-found is signalled through the status only; the serialised body is still
                    // sent.
                    return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                }
            });
        };
    }
}
