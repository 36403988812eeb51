/*
 * Exposes the planner cache over REST. The two GET routes read cache statistics through
 * GetCacheAction, and the two POST _clear routes run ClearCacheAction, each on the nodes named in
 * the optional comma-separated nodeId path segment. prepareRequest picks the action by HTTP method
 * alone. Both actions share a listener that wraps the fragment response in one JSON object with
 * status 200.
 */
package io.siren.federate.core.rest.cache;

import io.siren.federate.core.action.planner.cache.ClearCacheAction;
import io.siren.federate.core.action.planner.cache.ClearCacheNodesRequest;
import io.siren.federate.core.action.planner.cache.GetCacheAction;
import io.siren.federate.core.action.planner.cache.GetCacheRequest;

import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Statistics (GET) and clearing (POST _clear) of the planner caches, optimizer and field
 * capabilities, of the nodes: all nodes without a node id.
 */
public class PlannerCacheRestHandler extends BaseRestHandler {

    public PlannerCacheRestHandler(RestController controller) {
    }

    @Override
    public String getName() {
        return "siren_federate_planner_cache";
    }

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_siren/planner/cache"),
                new Route(RestRequest.Method.GET, "/_siren/nodes/{nodeId}/planner/cache"),
                new Route(RestRequest.Method.POST, "/_siren/planner/cache/_clear"),
                new Route(RestRequest.Method.POST, "/_siren/nodes/{nodeId}/planner/cache/_clear"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // An absent nodeId gives an empty array, which is the all-nodes case; "a,b" gives
        // {"a","b"}. Reading the parameter here also marks it as consumed, so BaseRestHandler does
        // not reject it as an unknown parameter.
        final String[] nodeIds = Strings.splitStringByCommaToArray(request.param("nodeId"));
        // Only the _clear routes use POST, so the method alone selects the clear action.
        if (request.method() == RestRequest.Method.POST) {
            return channel -> client.execute(ClearCacheAction.INSTANCE, new ClearCacheNodesRequest(nodeIds), listener(channel));
        }
        return channel -> client.execute(GetCacheAction.INSTANCE, new GetCacheRequest(nodeIds), listener(channel));
    }

    /**
     * The nodes responses write their header and nodes as a fragment: the listener opens and closes the object.
     */
    private static <R extends ToXContentFragment> RestBuilderListener<R> listener(RestChannel channel) {
        return new RestBuilderListener<>(channel) {
            @Override
            public RestResponse buildResponse(R response, XContentBuilder builder) throws Exception {
                // startObject returns the same builder, so the response writes inside the opened
                // object. Passing the request as params lets query options such as human shape the
                // output.
                response.toXContent(builder.startObject(), channel.request());
                return new RestResponse(RestStatus.OK, builder.endObject());
            }
        };
    }
}
