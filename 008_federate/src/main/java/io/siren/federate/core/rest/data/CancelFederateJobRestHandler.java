/*
 * Cancels a Federate job over REST: the job id from the path becomes the opaque id of a
 * CancelJobRequest, and the reply lists the matched tasks grouped by parent, as the task list API
 * does.
 */
package io.siren.federate.core.rest.data;

import io.siren.federate.core.action.job.CancelJobAction;
import io.siren.federate.core.action.job.CancelJobRequest;

import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.admin.cluster.RestListTasksAction;

/**
 * Cancels a Federate job: every cancellable task that carries the job id as its X-Opaque-Id.
 */
public class CancelFederateJobRestHandler extends BaseRestHandler {

    public CancelFederateJobRestHandler(RestController controller) {
    }

    @Override
    public String getName() {
        return "siren_federate_cancel_job";
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.POST, "/_siren/job/{id}/_cancel"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) {
        final CancelJobRequest cancelJobRequest = new CancelJobRequest();
        cancelJobRequest.setOpaqueId(request.param("id"));
        // Without wait_for_completion the request keeps its own default, since that default is
        // read back as the fallback.
        cancelJobRequest.setWaitForCompletion(request.paramAsBoolean("wait_for_completion", cancelJobRequest.waitForCompletion()));
        // Grouping by "parents" nests each child task under its parent in the reply.
        return channel -> client.execute(CancelJobAction.INSTANCE, cancelJobRequest,
                RestListTasksAction.listTasksResponseListener(null, "parents", channel));
    }
}
