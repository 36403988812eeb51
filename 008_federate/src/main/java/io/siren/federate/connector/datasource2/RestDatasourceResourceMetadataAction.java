/*
 * Handles POST requests for metadata about one resource of a datasource, optionally scoped by
 * catalog, schema and resource name. prepareRequest copies the path id and those three optional
 * query parameters into a ResourceMetadataRequest. It returns a consumer that runs the resource
 * metadata action through the node client's cluster admin interface. The listener serialises the
 * response and chooses 200 or 404 from whether it was found.
 */
package io.siren.federate.connector.datasource2;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.metadata.DatasourceResourceMetadataAction;
import io.siren.federate.connector.action.metadata.ResourceMetadataRequest;
import io.siren.federate.connector.action.metadata.ResourceMetadataResponse;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class RestDatasourceResourceMetadataAction extends BaseRestHandler implements DatasourcePaths {

    public static final String datasourceResourceMetadataPath = datasourcePath.concat("/{id}/_resource_metadata");

    public RestDatasourceResourceMetadataAction(RestController controller) {

    }

    @Override
    public String getName() {
        return "datasource_resource_metadata_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(RestRequest.Method.POST, datasourceResourceMetadataPath));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // Each filter is null when its parameter is missing. For example,
        // ?schema=s1&resource=orders yields catalog null, schema s1 and resource orders.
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
        ResourceMetadataRequest metadataRequest = new ResourceMetadataRequest(request.param("id"), catalog, schema, resource);
        // Nothing is sent until Elasticsearch applies the consumer to the channel. Failures from
        // the action go to the listener's failure handling, not to buildResponse.
        return channel -> client.admin().cluster().execute(DatasourceResourceMetadataAction.INSTANCE, metadataRequest,
                new RestBuilderListener<ResourceMetadataResponse>(channel) {
                    @Override
                    public RestResponse buildResponse(ResourceMetadataResponse response, XContentBuilder builder) throws Exception {
                        return toRestResponse(response, builder);
                    }

                    public final RestResponse toRestResponse(ResourceMetadataResponse response, XContentBuilder builder) throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // The status depends only on isFound(); the body is written either way.
                        return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                    }
                });
    }
}
