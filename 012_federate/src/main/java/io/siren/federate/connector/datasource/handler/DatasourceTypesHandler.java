/*
 * Lists datasource types. A GET on the bare base path, with no parameters or body read, runs
 * DatasourceTypesAction through the cluster admin client and returns its XContent with status 200.
 * The constructor stores nothing, and routes() is the only routing information.
 */
package io.siren.federate.connector.datasource.handler;

import io.siren.federate.connector.action.datasource.types.DatasourceTypesAction;
import io.siren.federate.connector.action.datasource.types.DatasourceTypesRequest;
import io.siren.federate.connector.action.datasource.types.DatasourceTypesResponse;

import java.util.List;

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

public class DatasourceTypesHandler extends BaseRestHandler implements DatasourcePaths {

    public DatasourceTypesHandler(final Settings settings,
                                  final RestController controller) {
    }

    @Override
    public List<Route> routes() {
        // The route is GET on "/_siren/connector/datasource" itself, with no id segment, so it
        // does not match the "/{id}" paths used by the other handlers.
        return List.of(new Route(RestRequest.Method.GET, BASE_PATH));
    }

    @Override
    public String getName() {
        return "datasource_types_action";
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request,
                                                       final NodeClient client) {

        // The request has no fields set, so every call asks the action for the same list.
        final DatasourceTypesRequest datasourceTypesRequest = new DatasourceTypesRequest();

        // The action runs only when the returned consumer is invoked with the channel.
        return channel -> client.admin().cluster().execute(DatasourceTypesAction.INSTANCE, datasourceTypesRequest,
                new RestBuilderListener<DatasourceTypesResponse>(channel) {

                    @Override
                    public RestResponse buildResponse(final DatasourceTypesResponse response,
                                                      final XContentBuilder builder) throws Exception {

                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);

                        // Unlike the other handlers here, there is no found flag to check. A
                        // successful action therefore always answers 200, while a failure goes
                        // through RestBuilderListener's failure path instead of reaching this
                        // method.
                        return new RestResponse(RestStatus.OK, builder);
                    }
                });
    }
}
