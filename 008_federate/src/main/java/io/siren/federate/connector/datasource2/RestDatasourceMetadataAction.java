/*
 * Handles POST requests that ask a datasource for its metadata, optionally narrowed to a catalog
 * and a schema. prepareRequest reads the id from the path and the two optional query parameters,
 * then builds a DatasourceMetadataRequest. It returns a consumer that runs the metadata action
 * through the node client's cluster admin interface. The anonymous listener writes the response
 * body and picks the HTTP status from whether the datasource was found.
 */
package io.siren.federate.connector.datasource2;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.metadata.DatasourceMetadataAction;
import io.siren.federate.connector.metadata.DatasourceMetadataRequest;
import io.siren.federate.connector.metadata.DatasourceMetadataResponse;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class RestDatasourceMetadataAction extends BaseRestHandler implements DatasourcePaths {

    public static final String datasourceMetadataPath = datasourcePath.concat("/{id}/_metadata");

    public RestDatasourceMetadataAction(RestController controller) {

    }

    @Override
    public String getName() {
        return "datasource_metadata_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(RestRequest.Method.POST, datasourceMetadataPath));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // Each optional filter stays null when it is absent. For example, POST
        // .../ds1/_metadata?schema=public gives id ds1, catalog null and schema public.
        String catalog = null;
        if (request.hasParam("catalog")) {
            catalog = request.param("catalog");
        }
        String schema = null;
        if (request.hasParam("schema")) {
            schema = request.param("schema");
        }
        DatasourceMetadataRequest metadataRequest = new DatasourceMetadataRequest(request.param("id"), catalog, schema);
        // The request object is built eagerly, but the action runs only when Elasticsearch invokes
        // the returned consumer with the channel.
        return channel -> client.admin().cluster().execute(DatasourceMetadataAction.INSTANCE, metadataRequest,
                new RestBuilderListener<DatasourceMetadataResponse>(channel) {
                    @Override
                    public RestResponse buildResponse(DatasourceMetadataResponse response, XContentBuilder builder) throws Exception {
                        return toRestResponse(response, builder);
                    }

                    public final RestResponse toRestResponse(DatasourceMetadataResponse response, XContentBuilder builder) throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // The body is serialised in both cases, so a missing datasource still
                        // returns its response content, just with 404 instead of 200.
                        return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                    }
                });
    }
}
