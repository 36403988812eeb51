/*
 * Serves GET on the bare datasource path, listing datasource types by running the types action
 * with a parameterless request. The consumer executes that action through the cluster admin client
 * and renders the response as the body with status 200. Failures go through the listener's
 * inherited error handling instead of toRestResponse.
 */
package io.siren.federate.connector.i.c;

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

import io.siren.federate.connector.action.datasource.types.DatasourceTypesAction;
import io.siren.federate.connector.action.datasource.types.DatasourceTypesRequest;
import io.siren.federate.connector.action.datasource.types.DatasourceTypesResponse;

public class DatasourceTypesRestHandler extends BaseRestHandler implements ConnectorPaths {

    public DatasourceTypesRestHandler(RestController restController) {
    }

    @Override
    public String getName() {
        return "datasource_types_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(
                new Route(RestRequest.Method.GET, DATASOURCE_PATH)
        );
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // Nothing is read from the REST request, so a query parameter other than the
        // response-format ones is left unconsumed and BaseRestHandler rejects the request.
        final DatasourceTypesRequest datasourceTypesRequest = new DatasourceTypesRequest();

        return channel -> client.admin().cluster().execute(DatasourceTypesAction.INSTANCE, datasourceTypesRequest, new RestBuilderListener<DatasourceTypesResponse>(channel) {
            @Override
            public final RestResponse buildResponse(DatasourceTypesResponse response, XContentBuilder builder) throws Exception {
                return toRestResponse(response, builder);
            }

            public final RestResponse toRestResponse(DatasourceTypesResponse response, XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);

                return new RestResponse(RestStatus.OK,  builder);
            }
        });
    }
}
