/*
 * Serves POST on /_siren/connector/datasource/{id}/_resource_metadata. The path id and the
 * optional catalog, schema and resource parameters are packed into a GetTableRequest and executed
 * as GetTableAction through the cluster admin client. DatasourceResourceMetadataListener answers
 * with the result.
 */
package io.siren.federate.connector.datasource;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.tables.GetTableAction;
import io.siren.federate.connector.tables.GetTableRequest;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

public class DatasourceResourceMetadataAction extends BaseRestHandler implements DatasourceEndpoints {

    public static final String RESOURCE_METADATA_PATH = BASE_PATH.concat("/{id}/_resource_metadata");

    public DatasourceResourceMetadataAction(RestController controller) {
    }

    @Override
    public String getName() {
        return "datasource_resource_metadata_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(RestRequest.Method.POST, RESOURCE_METADATA_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // Each optional parameter stays null when absent; reading a present one through param
        // marks it consumed, which BaseRestHandler requires or it rejects the request for
        // unrecognized parameters.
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
        // For example ?schema=public alone yields a request with the id from the path, schema
        // public, and null catalog and resource.
        GetTableRequest metadataRequest = new GetTableRequest(
                request.param("id"), catalog, schema, resource);
        return channel -> client.admin().cluster().execute(GetTableAction.INSTANCE, metadataRequest, new DatasourceResourceMetadataListener(this, channel));
    }
}
