/*
 * Serves POST requests for the metadata of one resource in a datasource named by the {id} path
 * parameter, located by optional catalog, schema and resource query parameters. prepareRequest
 * reads all four eagerly and builds one resource metadata request. The consumer runs the resource
 * metadata action through the cluster admin client and renders the response, with 404 when it
 * reports nothing found.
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

import io.siren.federate.connector.action.metadata.DatasourceResourceMetadataAction;
import io.siren.federate.connector.action.metadata.ResourceMetadataRequest;
import io.siren.federate.connector.action.metadata.ResourceMetadataResponse;

public class ResourceMetadataRestHandler extends BaseRestHandler implements ConnectorPaths {

    /**
     * The suffix keeps this route apart from the plain metadata route under the same datasource
     * id.
     */
    public static final String RESOURCE_METADATA_PATH = DATASOURCE_PATH + "/{id}/_resource_metadata";

    public ResourceMetadataRestHandler(RestController restController) {
    }

    @Override
    public String getName() {
        return "datasource_resource_metadata_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(
                new Route(RestRequest.Method.POST, RESOURCE_METADATA_PATH)
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest restRequest, final NodeClient client) throws IOException {
        // Each optional value stays null when its parameter is absent and is otherwise consumed
        // through param(), so BaseRestHandler does not reject it as unrecognized.
        String catalog = null;
        if (restRequest.hasParam("catalog")) {
            catalog = restRequest.param("catalog");
        }
        String schema = null;
        if (restRequest.hasParam("schema")) {
            schema = restRequest.param("schema");
        }
        String resource = null;
        if (restRequest.hasParam("resource")) {
            resource = restRequest.param("resource");
        }

        // Arguments go in the order id, catalog, schema, resource: POST
        // .../datasource/db1/_resource_metadata?catalog=c&resource=t gives db1, c, null, t.
        final ResourceMetadataRequest metadataRequest = new ResourceMetadataRequest(
                restRequest.param("id"),catalog,schema,resource);

        return channel -> client.admin().cluster().execute(DatasourceResourceMetadataAction.INSTANCE, metadataRequest, new RestBuilderListener<ResourceMetadataResponse>(channel) {

            @Override
            public final RestResponse buildResponse(ResourceMetadataResponse response, XContentBuilder builder) throws Exception {
                return toRestResponse(response, builder);
            }

            public final RestResponse toRestResponse(ResourceMetadataResponse response, XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);

                // When isFound() is false the status is 404 NOT_FOUND; the body is written in both
                // cases.
                return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND,  builder);
            }

        });
    }
}
