package io.siren.federate.connector.job.rest;

import io.siren.federate.connector.action.job.get.GetJobActionType;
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
 * Handles GET on a single job, identified by its type and id from the path. A job that is not
 * found is answered with 404.
 */
@Deprecated(since = "33.0")
public class GetJobRestHandler extends BaseRestHandler implements JobRoutes {

  /**
   * Resolves to /_siren/connector/jobs/{type}/{id}. It has one segment more than
   * GET_RUNNING_JOBS_PATH, so the two GET routes differ only in depth.
   */
  public static final String GET_JOB_PATH = JOBS_BASE_PATH.concat("/{type}/{id}");


  /**
   * Constructor.
   * 
   * @param controller
   */
  public GetJobRestHandler(final RestController controller) {}

  /**
   * Get the name of the handler
   * 
   * @return the name of the handler
   */
  @Override
  public String getName() {
    return "get_job_action";
  }

  /**
   * Get all routes of the handler
   * 
   * @return the routes
   */
  @Override
  public List<RestHandler.Route> routes() {
    return Collections.singletonList(
        RestHandler.Route.builder(RestRequest.Method.GET, GET_JOB_PATH)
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

    return channel -> client.admin().cluster().execute(GetJobActionType.INSTANCE, getRequest,
        new RestBuilderListener<GetJobResponse>(channel) {

          @Override
          public final RestResponse buildResponse(final GetJobResponse response, final XContentBuilder builder)
              throws Exception {

            response.toXContent(builder, ToXContent.EMPTY_PARAMS);

            // A null job maps to 404 rather than 200. The serialized response body is sent in both
            // cases.
            return new RestResponse(response.getJob() != null ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
          }

        });
  }


}
