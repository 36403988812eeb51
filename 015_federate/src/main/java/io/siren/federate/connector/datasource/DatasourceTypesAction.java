/*
 * Serves GET on the bare datasource base path: it sends an empty DatasourceTypesRequest through
 * the cluster admin client and lets DatasourceTypesListener render the DatasourceTypesResponse.
 */
package io.siren.federate.connector.datasource;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.datasource.types.DatasourceTypesRequest;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

public class DatasourceTypesAction extends BaseRestHandler implements DatasourceEndpoints {

    public DatasourceTypesAction(RestController controller) {
    }

    @Override
    public String getName() {
        return "datasource_types_action";
    }


    @Override
    public List<Route> routes() {
        // No suffix is appended, so this route owns the base path itself.
        return Collections.singletonList(new Route(RestRequest.Method.GET, BASE_PATH));
    }


    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {

        final DatasourceTypesRequest datasourceTypesRequest = new DatasourceTypesRequest();
        // The action is named by its full package because it shares the simple name
        // DatasourceTypesAction with this REST handler class.
        return channel -> client.admin().cluster().execute(io.siren.federate.connector.action.datasource.types.DatasourceTypesAction.INSTANCE, datasourceTypesRequest, new DatasourceTypesListener(this, channel));
    }

}
