/*
 * Exposes a POST REST endpoint that aborts a job named by its type and id. prepareRequest builds a
 * GetJobRequest from the path, and the returned consumer sends it to the abort transport action
 * through the node client's cluster admin API. When the GetJobResponse arrives, the anonymous
 * listener serializes it and picks the HTTP status.
 */
package io.siren.federate.connector.rest.job;

import io.siren.federate.connector.action.job.get.GetJobRequest;
import io.siren.federate.connector.action.job.get.GetJobResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.core.RestApiVersion;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Rest action for aborting a job. This class listens to the 
 * path: /_siren/connector/jobs/{type}/{id}/_abort
 *
 * @deprecated This class will be removed in next major release.
 */
@Deprecated(since = "33.0")
public class AbortJobAction extends BaseRestHandler implements JobPaths {
  /**
   * Appends /{type}/{id}/_abort to the shared jobs path; the braced segments become the parameters
   * read in prepareRequest.
   */
  public static final String ABORT_PATH = JOBS_PATH.concat("/{type}/{id}/_abort");

  public AbortJobAction (RestController controller) {
  }

  @Override
  public String getName() {
    return "abort_job_action";
  }

  @Override
  public List<Route> routes() {
    // A single POST route, flagged deprecated, so callers get a deprecation warning for the
    // current REST API version.
    return Collections.singletonList(
      Route.builder(RestRequest.Method.POST, ABORT_PATH)
        .deprecated("The Job API has been deprecated and is scheduled to be removed in next major release.",
            RestApiVersion.current())
        .build()
    );
  }

  @Override
  protected final RestChannelConsumer prepareRequest(final RestRequest request, 
                                                     final NodeClient client) 
  throws IOException {
    // Both parameters are read before the consumer is returned, because BaseRestHandler rejects a
    // request whose path parameters were not consumed during prepareRequest.
    GetJobRequest getRequest = new GetJobRequest(request.param("id"), request.param("type"));
    
    return channel -> {
      // The transport action is fully qualified because its simple name is the same as this REST
      // class's name.
      client.admin().cluster().execute(io.siren.federate.connector.action.job.abort.AbortJobAction.INSTANCE, getRequest,
        new RestBuilderListener<GetJobResponse>(channel) {
          @Override
          public final RestResponse buildResponse(final GetJobResponse response, 
                                                  final XContentBuilder builder) 
                                                  throws Exception {
            response.toXContent(builder, ToXContent.EMPTY_PARAMS);
            
            // The body is always written and only the status varies: aborting an unknown id
            // returns 404, still with the serialized response.
            return new RestResponse(response.getJob() != null ? 
                                         RestStatus.OK : RestStatus.NOT_FOUND, builder);
          }
        });
    };
  }
}
