/*
 * Answers POST /_siren/connector/datasource/{id}/_metadata by building a DatasourceMetadataRequest
 * from the id path segment and the optional catalog and schema query parameters. It runs
 * DatasourceMetadataAction through the cluster admin client and serializes the
 * DatasourceMetadataResponse. All parameters are read in prepareRequest, before the channel
 * consumer is returned. The response's isFound flag picks the HTTP status.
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

public class DatasourceMetadataHandler extends BaseRestHandler implements ConnectorHandler {

    /**
     * The {id} placeholder becomes the "id" request parameter that prepareRequest reads.
     */
    public static final String PATH = "/_siren/connector/datasource" + "/{id}/_metadata";

    public DatasourceMetadataHandler(RestController controller) {
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(RestRequest.Method.POST, PATH));
    }

    @Override
    public String getName() {
        return "datasource_metadata_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, final NodeClient client) throws IOException {
        // Each optional filter stays null unless it is sent. Reading it with param() here marks it
        // consumed, and Elasticsearch checks for unconsumed parameters once prepareRequest
        // returns.
        String catalog = null;
        if (request.hasParam("catalog")) {
            catalog = request.param("catalog");
        }
        String schema = null;
        if (request.hasParam("schema")) {
            schema = request.param("schema");
        }
        // The constructor takes id, catalog and schema in that order, and all three are strings,
        // so swapping them would not fail to compile.
        final io.siren.federate.connector.metadata.DatasourceMetadataRequest metadataRequest = new io.siren.federate.connector.metadata.DatasourceMetadataRequest(request.param("id"), catalog, schema);
        return channel -> {
            client.admin().cluster().execute(io.siren.federate.connector.metadata.DatasourceMetadataAction.INSTANCE, metadataRequest,
                    new RestBuilderListener<io.siren.federate.connector.metadata.DatasourceMetadataResponse>(channel) {
                        @Override
                        public RestResponse buildResponse(final io.siren.federate.connector.metadata.DatasourceMetadataResponse response, final XContentBuilder builder)
                                throws Exception {
                            response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                            // The body is written in both cases. A lookup whose isFound is false
                            // still returns its serialized response, but with status 404 instead
                            // of 200.
                            return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                        }
                    });
        };
    }
}
