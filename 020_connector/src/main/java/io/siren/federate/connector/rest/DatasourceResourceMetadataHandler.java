/*
 * Answers POST /_siren/connector/datasource/{id}/_resource_metadata by building a
 * ResourceMetadataRequest from the id path segment and the optional catalog, schema and resource
 * query parameters. It runs DatasourceResourceMetadataAction through the cluster admin client and
 * serializes the ResourceMetadataResponse. Every parameter is read inside prepareRequest, before
 * the channel consumer is returned, so they are all marked consumed. The response's isFound flag
 * chooses between 200 and 404.
 */
package io.siren.federate.connector.rest;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

public class DatasourceResourceMetadataHandler extends BaseRestHandler implements ConnectorHandler {

    /**
     * The {id} placeholder in this path is what request.param("id") returns below.
     */
    public static final String PATH = "/_siren/connector/datasource" + "/{id}/_resource_metadata";

    public DatasourceResourceMetadataHandler(RestController controller) {
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(RestRequest.Method.POST, PATH));
    }

    @Override
    public String getName() {
        return "datasource_resource_metadata_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, final NodeClient client) throws IOException {
        // catalog, schema and resource each stay null when the query parameter is absent, because
        // param() is called only after hasParam confirms the parameter is there.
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
        // The arguments go in the order id, catalog, schema, resource. They are all strings, so a
        // swapped pair would compile and silently send the wrong filter.
        final io.siren.federate.connector.action.metadata.ResourceMetadataRequest metadataRequest =
            new io.siren.federate.connector.action.metadata.ResourceMetadataRequest(request.param("id"), catalog, schema, resource);
        return channel -> {
            client.admin().cluster().execute(io.siren.federate.connector.action.metadata.DatasourceResourceMetadataAction.INSTANCE, metadataRequest,
                    new RestBuilderListener<io.siren.federate.connector.action.metadata.ResourceMetadataResponse>(channel) {
                        @Override
                        public RestResponse buildResponse(final io.siren.federate.connector.action.metadata.ResourceMetadataResponse response, final XContentBuilder builder)
                                throws Exception {
                            response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                            // The serialized body is returned even when isFound is false, and only
                            // the status changes from 200 to 404.
                            return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                        }
                    });
        };
    }
}
