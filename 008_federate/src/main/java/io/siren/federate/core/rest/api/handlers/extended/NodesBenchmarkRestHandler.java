/*
 * Turns POST /_siren/nodes/benchmark, optionally narrowed to a nodeId, and its query parameters
 * into a BenchmarkNodesRequest. It runs BenchmarkAction on the selected nodes and answers with the
 * per-node response.
 */
package io.siren.federate.core.rest.api.handlers.extended;

import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkAction;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkFactory;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkNodesRequest;

import java.util.List;
import java.util.Locale;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestActions;

/**
 * Runs a network benchmark on the nodes: each node sends packets to the target nodes and reports
 * the throughput. Parameters: type (upload_packet, data_upload_queue, hash_partition_sink,
 * hash_partition_pipeline), packet_size, packet_count, thread_count and target_nodes.
 */
public class NodesBenchmarkRestHandler extends BaseRestHandler {

    /**
     * The controller is not used; the routes come from routes().
     */
    public NodesBenchmarkRestHandler(RestController controller) {
    }

    @Override
    public String getName() {
        return "siren_federate_nodes_benchmark";
    }

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_siren/nodes/benchmark"),
                new Route(RestRequest.Method.POST, "/_siren/nodes/{nodeId}/benchmark"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        // Without the nodeId path part the array of node ids is empty.
        final BenchmarkNodesRequest benchmarkRequest = new BenchmarkNodesRequest(Strings.splitStringByCommaToArray(request.param("nodeId")));
        if (request.hasParam("type")) {
            // The type is upper-cased in the root locale before valueOf, so a lower-case name can
            // match its constant. An unknown name makes valueOf throw IllegalArgumentException.
            benchmarkRequest.setTestType(BenchmarkFactory.BenchmarkType.valueOf(request.param("type").toUpperCase(Locale.ROOT)));
        }
        // Each numeric parameter falls back to the value the request already holds, so an absent
        // one keeps the request's default. A value that is not an integer makes paramAsInt throw.
        benchmarkRequest.setPacketSize(request.paramAsInt("packet_size", benchmarkRequest.getPacketSize()));
        benchmarkRequest.setPacketCount(request.paramAsInt("packet_count", benchmarkRequest.getPacketCount()));
        benchmarkRequest.setThreadCount(request.paramAsInt("thread_count", benchmarkRequest.getThreadCount()));
        // Target nodes are replaced only when the parameter is given; otherwise the request keeps
        // its own.
        if (request.hasParam("target_nodes")) {
            benchmarkRequest.setTargetNodes(Strings.splitStringByCommaToArray(request.param("target_nodes")));
        }
        // The action runs only when the returned channel consumer is invoked.
        return channel -> client.execute(BenchmarkAction.INSTANCE, benchmarkRequest, new RestActions.NodesResponseRestListener<>(channel));
    }
}
