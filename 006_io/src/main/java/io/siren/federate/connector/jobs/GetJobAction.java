/*
 * Serves GET /_siren/connector/jobs/{type}/{id}. It turns the two path parameters into a
 * GetJobRequest, which GetJobActionType runs on the cluster admin client, and GetJobListener
 * writes the answer. Its path is the abort path without the _abort suffix, and the two routes are
 * told apart by that suffix and by the HTTP method.
 */
package io.siren.federate.connector.jobs;

import io.siren.federate.connector.action.job.get.GetJobActionType;
import io.siren.federate.connector.action.job.get.GetJobRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;

public class GetJobAction extends BaseRestHandler implements JobsRoutes {
  public static final String jobPath =
      basePath.concat("/{type}/{id}");

  public GetJobAction(org.elasticsearch.rest.RestController controller) {
  }

  @Override
  public String getName() {
    return "get_job_action";
  }

  @Override
  public List<Route> routes() {
    return Collections.singletonList(new Route(RestRequest.Method.GET, jobPath));
  }

  @Override
  protected final RestChannelConsumer prepareRequest(
      final RestRequest restRequest,
      final NodeClient client) throws IOException {
    // Both parameters are read before the consumer is returned, because the framework rejects a
    // request whose path parameters were left unread.
    GetJobRequest getRequest =
        new GetJobRequest(
            restRequest.param("id"),
            restRequest.param("type"));

    return channel -> client.admin().cluster()
        .execute(GetJobActionType.INSTANCE, getRequest,
            new GetJobListener(this, channel));
  }
}
