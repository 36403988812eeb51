/*
 * Shows a Federate job over REST: it lists every task on the cluster in detail, keeps only those
 * whose X-Opaque-Id header equals the job id, and writes them grouped by parent.
 */
package io.siren.federate.core.rest.data;

import java.util.List;

import org.elasticsearch.action.admin.cluster.node.tasks.list.ListTasksRequest;
import org.elasticsearch.action.admin.cluster.node.tasks.list.ListTasksResponse;
import org.elasticsearch.action.admin.cluster.node.tasks.list.TransportListTasksAction;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.admin.cluster.RestListTasksAction;
import org.elasticsearch.tasks.Task;

/**
 * Shows a Federate job: the tasks running on the cluster that carry the job id as their X-Opaque-Id,
 * grouped by parent task.
 */
public class GetFederateJobRestHandler extends BaseRestHandler {

    public GetFederateJobRestHandler(RestController controller) {
    }

    @Override
    public String getName() {
        return "siren_federate_get_job";
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.GET, "/_siren/job/{id}"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        final String jobId = request.param("id");
        // Detailed listing adds each task's description to the output.
        final ListTasksRequest listTasksRequest = new ListTasksRequest().setDetailed(true);
        // map filters the merged response before the wrapped listener writes it, so the filter
        // sees the tasks of all nodes, and task and node failures pass through unchanged. A task
        // without the header yields null, which never equals the job id.
        return channel -> client.execute(TransportListTasksAction.TYPE, listTasksRequest,
                RestListTasksAction.<ListTasksResponse>listTasksResponseListener(null, "parents", channel)
                        .map(response -> new ListTasksResponse(
                                response.getTasks().stream().filter(task -> jobId.equals(task.headers().get(Task.X_OPAQUE_ID_HTTP_HEADER))).toList(),
                                response.getTaskFailures(), response.getNodeFailures())));
    }
}
