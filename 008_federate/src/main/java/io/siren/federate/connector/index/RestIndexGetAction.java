/*
 * Serves GET requests for one virtual index definition by id. The path id goes into a
 * GetIndexRequest2, and the index get action runs through the cluster admin client when the
 * returned consumer is invoked. The listener writes the GetIndexResponse2 and selects 200 or 404
 * from its found flag.
 */
package io.siren.federate.connector.index;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.index.get.GetIndexRequest2;
import io.siren.federate.connector.action.index.get.GetIndexResponse2;
import io.siren.federate.connector.action.index.get.IndexGetAction;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class RestIndexGetAction extends RestIndexHandlerBase {

    /**
     * Same /_siren/connector/index/{id} path as the put and delete handlers; this one answers only
     * GET.
     */
    public static final String indexGetPath = indexPath.concat("/{id}");

    public RestIndexGetAction(final Settings settings, final RestController controller) {
        super(settings);
    }

    @Override
    public String getName() {
        return "get_index_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(RestRequest.Method.GET, indexGetPath));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) {
        // The id always comes from the path; no body or query parameters are read.
        GetIndexRequest2 getRequest = new GetIndexRequest2(request.param("id"));
        return channel -> client.admin().cluster().execute(IndexGetAction.INSTANCE, getRequest,
                new RestBuilderListener<GetIndexResponse2>(channel) {

                    @Override
                    public RestResponse buildResponse(GetIndexResponse2 response, XContentBuilder builder) throws Exception {
                        return toRestResponse(response, builder);
                    }

                    public final RestResponse toRestResponse(GetIndexResponse2 response, XContentBuilder builder) throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // A missing index still returns the serialised response, just with status
                        // 404.
                        return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                    }
                });
    }
}
