/*
 * Serves POST requests on a datasource's resource metadata path. It reads the id from the path and
 * optional catalog, schema and resource parameters, builds a ResourceMetadataRequest and runs
 * DatasourceResourceMetadataAction through the cluster admin client. The reply is the response's
 * own XContent, with status 200 when the response reports found and 404 otherwise. Neither
 * constructor argument is stored, so routes() is the only routing information.
 */
package io.siren.federate.connector.datasource.handler;

import java.io.IOException;
import java.util.List;

import io.siren.federate.connector.action.metadata.DatasourceResourceMetadataAction;
import io.siren.federate.connector.action.metadata.ResourceMetadataRequest;
import io.siren.federate.connector.action.metadata.ResourceMetadataResponse;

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

public class DatasourceResourceMetadataHandler extends BaseRestHandler implements DatasourcePaths {

    public static final String RESOURCE_METADATA_PATH = BASE_PATH + "/{id}/_resource_metadata";

    public DatasourceResourceMetadataHandler(final Settings settings,
                                             final RestController controller) {
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.POST, RESOURCE_METADATA_PATH));
    }

    @Override
    public String getName() {
        return "datasource_resource_metadata_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request,
                                                 final NodeClient client) throws IOException {
        // Each of catalog, schema and resource stays null when its parameter is absent. For
        // example, "?catalog=c&resource=r" yields catalog "c", schema null and resource "r".
        // Reading a present parameter also marks it consumed, so BaseRestHandler does not reject
        // it.
        String catalog = null;
        if (request.hasParam("catalog")) {
            catalog = request.param("catalog");
        }

        String schema = null;
        if (request.hasParam("schema")) {
            schema = request.param("schema");
        }

        String resource = null;
        if (request.hasParam("resource")) {
            resource = request.param("resource");
        }

        // Arguments go in the order id, catalog, schema, resource, with the id taken from the {id}
        // path segment.
        final ResourceMetadataRequest metadataRequest = new ResourceMetadataRequest(request.param("id"), catalog, schema, resource);

        // Building happens now, but execution waits until BaseRestHandler invokes the consumer
        // with the response channel.
        return channel -> client.admin().cluster().execute(DatasourceResourceMetadataAction.INSTANCE, metadataRequest,
                new RestBuilderListener<ResourceMetadataResponse>(channel) {

                    @Override
                    public RestResponse buildResponse(final ResourceMetadataResponse response,
                        final XContentBuilder builder) throws Exception {

                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);

                        // The body is already serialized, so a not-found answer returns 404 with
                        // that same content.
                        return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND,
                                builder);
                    }
                });
    }

}
