/*
 * Maps the four GET routes under /_siren/nodes to a NodesStatsRequest for the chosen nodes and
 * metrics. It runs NodeStatsAction and returns the per-node response through
 * NodesResponseRestListener.
 */
package io.siren.federate.core.rest.api.handlers;

import io.siren.federate.core.action.admin.cluster.nodestats.NodeStatsAction;
import io.siren.federate.core.action.admin.cluster.nodestats.NodesStatsRequest;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestActions;

/**
 * Federate statistics of the nodes: planner, memory and query cache. The metric path part selects
 * some of them; without it, or with _all, all are returned.
 */
public class FederateRestHandler extends BaseRestHandler {

    /**
     * The accepted metric names; each one turns on one flag of the request.
     */
    private static final Set<String> METRICS = Set.of("planner", "memory", "cache");

    public FederateRestHandler(RestController controller) {
    }

    @Override
    public String getName() {
        return "siren_federate_nodes_stats";
    }

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_siren/nodes/stats"),
                new Route(RestRequest.Method.GET, "/_siren/nodes/stats/{metric}"),
                new Route(RestRequest.Method.GET, "/_siren/nodes/{nodeId}/stats"),
                new Route(RestRequest.Method.GET, "/_siren/nodes/{nodeId}/stats/{metric}"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // Without the nodeId path part, splitStringByCommaToArray yields an empty array of node
        // ids.
        final NodesStatsRequest statsRequest = new NodesStatsRequest(Strings.splitStringByCommaToArray(request.param("nodeId")));
        // Defaults to _all when the metric path part is absent.
        final Set<String> metrics = Strings.tokenizeByCommaToSet(request.param("metric", "_all"));
        // _all wins over any other name, so "planner,_all" asks for everything and is not checked
        // further.
        if (metrics.contains("_all")) {
            statsRequest.all();
        } else {
            for (String metric : metrics) {
                // Every name is checked before any flag is set, so "planner,foo" fails with
                // IllegalArgumentException and no request is sent.
                if (METRICS.contains(metric) == false) {
                    throw new IllegalArgumentException(String.format(Locale.ROOT, "request [%s] contains unrecognized metric: [%s]",
                            request.path(), metric));
                }
            }
            // none clears all flags first. For example, "memory,cache" leaves planner off and
            // turns memory and cache on.
            statsRequest.none()
                    .setPlanner(metrics.contains("planner"))
                    .setMemory(metrics.contains("memory"))
                    .setCache(metrics.contains("cache"));
        }
        return channel -> client.execute(NodeStatsAction.INSTANCE, statsRequest, new RestActions.NodesResponseRestListener<>(channel));
    }
}
