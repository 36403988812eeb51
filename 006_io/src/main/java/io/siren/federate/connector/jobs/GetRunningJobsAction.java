/*
 * Serves GET /_siren/connector/jobs/{type} by running the running-jobs transport action with a
 * RunningJobsRequest built from the type parameter, and GetRunningJobsListener writes the reply. A
 * GET on .../jobs/x comes here, while .../jobs/x/42 matches the longer path of GetJobAction.
 */
package io.siren.federate.connector.jobs;

import io.siren.federate.connector.action.job.runningjobs.RunningJobsRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;

public class GetRunningJobsAction extends BaseRestHandler implements JobsRoutes {
  public static final String runningJobsPath =
      basePath.concat("/{type}");

  public GetRunningJobsAction(org.elasticsearch.rest.RestController controller) {
  }

  @Override
  public String getName() {
    return "get_running_jobs_action";
  }

  @Override
  public List<Route> routes() {
    return Collections.singletonList(new Route(RestRequest.Method.GET, runningJobsPath));
  }

  @Override
  protected final RestChannelConsumer prepareRequest(
      final RestRequest restRequest,
      final NodeClient client) throws IOException {
    RunningJobsRequest getRequest =
        new RunningJobsRequest(restRequest.param("type"));

    // Fully qualified because the transport action shares this class's simple name.
    return channel -> client.admin().cluster()
        .execute(io.siren.federate.connector.action.job.runningjobs.GetRunningJobsAction.INSTANCE, getRequest,
            new GetRunningJobsListener(this, channel));
  }
}
