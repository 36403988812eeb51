/*
 * Serves GET requests for the default query of one virtual index. The id from the path is wrapped
 * in a GetIndexRequest2, the same request type the index get handler sends, and passed to the
 * default-query action through the cluster admin client. The listener serialises the
 * DefaultQueryResponse and returns 200 when found, 404 otherwise.
 */
package io.siren.federate.connector.index;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.index.defaultquery.DefaultQueryResponse;
import io.siren.federate.connector.action.index.defaultquery.IndexDefaultQueryAction;
import io.siren.federate.connector.action.index.get.GetIndexRequest2;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class RestIndexDefaultQueryAction extends RestIndexHandlerBase {

    /**
     * Resolves to /_siren/connector/index/{id}/_default_query.
     */
    public static final String indexDefaultQueryPath = indexPath.concat("/{id}/_default_query");

    public RestIndexDefaultQueryAction(final Settings settings, final RestController controller) {
        super(settings);
    }

    @Override
    public String getName() {
        return "index_default_query_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(RestRequest.Method.GET, indexDefaultQueryPath));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) {
        // This reuses the get-index request type; only the action it is sent with differs from
        // RestIndexGetAction.
        GetIndexRequest2 getRequest = new GetIndexRequest2(request.param("id"));
        return channel -> client.admin().cluster().execute(IndexDefaultQueryAction.INSTANCE, getRequest,
                new RestBuilderListener<DefaultQueryResponse>(channel) {
                    @Override
                    public RestResponse buildResponse(DefaultQueryResponse response, XContentBuilder builder) throws Exception {
                        return toRestResponse(response, builder);
                    }

                    public final RestResponse toRestResponse(DefaultQueryResponse response, XContentBuilder builder) throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // The response body is written before the status is chosen, so a 404 still
                        // carries the serialised response.
                        return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                    }
                });
    }
}
