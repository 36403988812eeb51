package io.siren.federate.connector.job.rest;

import io.siren.federate.connector.action.job.runningjobs.GetRunningJobsAction;
import io.siren.federate.connector.action.job.runningjobs.RunningJobsRequest;
import io.siren.federate.connector.action.job.runningjobs.RunningJobsResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Handles GET on the jobs of one type, using only the type segment of the path.
 */
@Deprecated(since = "33.0")
public class GetRunningJobsRestHandler extends BaseRestHandler implements JobRoutes {

  /**
   * Resolves to /_siren/connector/jobs/{type}. The search path /_siren/connector/jobs/_search has
   * the same shape, with "_search" in the type position.
   */
  public static final String GET_RUNNING_JOBS_PATH = JOBS_BASE_PATH.concat("/{type}");


  /**
   * Constructor.
   *
   */
  public GetRunningJobsRestHandler(final RestController controller) {}

  /**
   * Get the name of the handler
   *
   * @return the name of the handler
   */
  @Override
  public String getName() {
    return "get_running_jobs_action";
  }

  /**
   * Get all routes of the handler
   *
   * @return the routes
   */
  @Override
  public List<RestHandler.Route> routes() {
    return Collections.singletonList(
        RestHandler.Route.builder(RestRequest.Method.GET, GET_RUNNING_JOBS_PATH)
            .deprecated("The Job API has been deprecated and is scheduled to be removed in next major release.",
                RestApiVersion.current())
            .build());
  }

  /**
   * Prepare a rest channel to send back the request response
   *
   *
   * @param request The user rest request
   *
   * @param client The node client executing the action
   *
   * @return a consumer of a rest Channel
   */
  @Override
  protected final RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client)
      throws IOException {

    // Only the type parameter is passed on. The path has no id segment.
    final RunningJobsRequest getRequest = new RunningJobsRequest(request.param("type"));

    return channel -> client.admin().cluster().execute(GetRunningJobsAction.INSTANCE, getRequest,
        new RestBuilderListener<RunningJobsResponse>(channel) {

          @Override
          public final RestResponse buildResponse(final RunningJobsResponse response,
                                                  final XContentBuilder builder) throws Exception {

            response.toXContent(builder, ToXContent.EMPTY_PARAMS);

            // Always answers 200, even when no job is running. Unlike the single-job handlers, it
            // has no 404 branch.
            return new RestResponse(RestStatus.OK, builder);
          }

        });
  }

}
