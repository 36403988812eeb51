/*
 * Serves POST requests for the metadata of a datasource named by the {id} path parameter,
 * optionally narrowed by catalog and schema query parameters. prepareRequest reads all three
 * before returning the consumer and builds one metadata request. The consumer runs the metadata
 * action through the cluster admin client and renders the response, with a status chosen from its
 * found flag.
 */
package io.siren.federate.connector.i.c;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.metadata.DatasourceMetadataAction;
import io.siren.federate.connector.metadata.DatasourceMetadataRequest;
import io.siren.federate.connector.metadata.DatasourceMetadataResponse;

public class MetadataRestHandler extends BaseRestHandler implements ConnectorPaths {

    /**
     * The {id} segment becomes the id path parameter that prepareRequest reads.
     */
    public static final String METADATA_PATH = DATASOURCE_PATH + "/{id}/_metadata";

    public MetadataRestHandler(RestController restController) {
    }

    @Override
    public String getName() {
        return "datasource_metadata_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(
                new Route(RestRequest.Method.POST, METADATA_PATH)
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest restRequest, final NodeClient client) throws IOException {
        // Catalog and schema stay null when their parameters are absent. param() consumes a
        // parameter, which BaseRestHandler requires for every parameter it is sent; otherwise the
        // request is rejected as unrecognized.
        String catalog = null;
        if (restRequest.hasParam("catalog")) {
            catalog = restRequest.param("catalog");
        }
        String schema = null;
        if (restRequest.hasParam("schema")) {
            schema = restRequest.param("schema");
        }

        // For POST .../datasource/db1/_metadata?schema=s, the request gets id db1, catalog null
        // and schema s.
        final DatasourceMetadataRequest metadataRequest = new DatasourceMetadataRequest(
                restRequest.param("id"),catalog,schema);

        return channel -> client.admin().cluster().execute(DatasourceMetadataAction.INSTANCE, metadataRequest, new RestBuilderListener<DatasourceMetadataResponse>(channel) {

            @Override
            public final RestResponse buildResponse(DatasourceMetadataResponse response, XContentBuilder builder) throws Exception {
                return toRestResponse(response, builder);
            }

            public final RestResponse toRestResponse(DatasourceMetadataResponse response, XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);

                // When isFound() is false the status is 404 NOT_FOUND; the body is written in both
                // cases.
                return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND,  builder);
            }

        });
    }
}
