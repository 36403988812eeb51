package io.siren.federate.connector.job.rest;

import io.siren.federate.connector.action.job.abort.AbortJobAction;
import io.siren.federate.connector.action.job.get.GetJobRequest;
import io.siren.federate.connector.action.job.get.GetJobResponse;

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
 * Handles POST on a single job's abort path. It reuses the get-job request and response types, so
 * its reply has the same shape as the get-job reply.
 */
@Deprecated(since = "33.0")
public class AbortJobRestHandler extends BaseRestHandler implements JobRoutes {

  /**
   * Resolves to /_siren/connector/jobs/{type}/{id}/_abort. Both placeholders are read back as
   * request parameters in prepareRequest.
   */
  public static final String ABORT_JOB_PATH = JOBS_BASE_PATH.concat("/{type}/{id}/_abort");
  /**
   * Constructor.
   * 
   * @param controller
   */
  public AbortJobRestHandler(final RestController controller) {}

  /**
   * Get the name of the handler
   * 
   * @return the name of the handler
   */
  @Override
  public String getName() {
    return "abort_job_action";
  }

  /**
   * Get all routes of the handler
   * 
   * @return the routes
   */
  @Override
  public List<RestHandler.Route> routes() {
    return Collections.singletonList(
        RestHandler.Route.builder(RestRequest.Method.POST, ABORT_JOB_PATH)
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

    // The constructor takes the id first and the type second, which is the reverse of their order
    // in the path.
    final GetJobRequest getRequest = new GetJobRequest(request.param("id"), request.param("type"));

    return channel -> client.admin().cluster().execute(AbortJobAction.INSTANCE, getRequest,
        new RestBuilderListener<GetJobResponse>(channel) {

          @Override
          public final RestResponse buildResponse(final GetJobResponse response, final XContentBuilder builder)
              throws Exception {

            response.toXContent(builder, ToXContent.EMPTY_PARAMS);

            // A response without a job becomes 404. The body written above is still sent with it.
            return new RestResponse(response.getJob() != null ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
          }

        });
  }


}
