/*
 * Serves POST /_siren/connector/jobs/{type}/{id}/_abort by packing type and id into a
 * GetJobRequest and running the abort-job transport action with it. AbortJobListener turns the
 * GetJobResponse that comes back into the HTTP reply. For example, POST .../jobs/x/42/_abort gives
 * type x and id 42.
 */
package io.siren.federate.connector.jobs;

import io.siren.federate.connector.action.job.get.GetJobRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;

public class AbortJobAction extends BaseRestHandler implements JobsRoutes {
  public static final String abortPath =
      basePath.concat("/{type}/{id}/_abort");

  public AbortJobAction(org.elasticsearch.rest.RestController controller) {
  }

  @Override
  public String getName() {
    return "abort_job_action";
  }

  @Override
  public List<Route> routes() {
    return Collections.singletonList(new Route(RestRequest.Method.POST, abortPath));
  }

  @Override
  protected final RestChannelConsumer prepareRequest(
      final RestRequest restRequest,
      final NodeClient client) throws IOException {
    GetJobRequest getRequest =
        new GetJobRequest(
            restRequest.param("id"),
            restRequest.param("type"));

    // Fully qualified because the transport action shares this class's simple name.
    return channel -> client.admin().cluster()
        .execute(io.siren.federate.connector.action.job.abort.AbortJobAction.INSTANCE, getRequest,
            new AbortJobListener(this, channel));
  }
}
