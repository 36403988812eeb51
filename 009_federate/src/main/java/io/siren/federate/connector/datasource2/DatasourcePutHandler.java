/*
 * Creates or replaces a datasource definition on PUT or POST to /_siren/connector/datasource/{id}.
 * prepareRequest checks the id and packs the id, the raw body and its declared content type into a
 * put request. It then returns a consumer that runs the put action on the cluster admin client.
 * The listener serialises the reply and answers 201 when the action reports a creation and 200
 * otherwise.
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

import io.siren.federate.connector.action.datasource.put.DatasourcePutAction;
import io.siren.federate.connector.action.datasource.put.DatasourcePutRequest;
import io.siren.federate.connector.action.configdocument.put.ConfigDocumentPutAction;

public class DatasourcePutHandler  extends AbstractDatasourceHandler {

    public static final String DATASOURCE_ID_PATH = DATASOURCE_PATH.concat("/{id}");

    public DatasourcePutHandler(final Settings settings, final RestController controller) {
        super(settings);
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.PUT, DATASOURCE_ID_PATH), new Route(RestRequest.Method.POST, DATASOURCE_ID_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        final String datasourceId = request.param("id");
        // compareToIgnoreCase makes the check case-insensitive, so "_search", "_SEARCH" and
        // "_Search" are all refused before any action runs. The IllegalArgumentException is
        // reported by the framework as a 400 client error.
        if (datasourceId.compareToIgnoreCase(DatasourceSearchHandler.SEARCH_TERM) == 0) {
            // '_search' is the path of the datasource search endpoint, so it cannot be used as datasource id
            throw new IllegalArgumentException(String.format("[%s] invalid datasource id.", DatasourceSearchHandler.SEARCH_TERM));
        }

        // Unlike the encrypt handler, the content type is taken from the request, so the put
        // action receives whatever format the client declared.
        final DatasourcePutRequest putDatasourceRequest = new DatasourcePutRequest(datasourceId, request.content(), request.getXContentType());

        return channel -> {
            client.admin().cluster().execute(DatasourcePutAction.INSTANCE, putDatasourceRequest, new RestBuilderListener<ConfigDocumentPutAction>(channel) {
                @Override
                public final RestResponse buildResponse(final ConfigDocumentPutAction response, final XContentBuilder builder) throws Exception {
                    response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                    return new RestResponse(response.isCreated() ? RestStatus.CREATED : RestStatus.OK, builder);
                }
            });
        };
    }
}
