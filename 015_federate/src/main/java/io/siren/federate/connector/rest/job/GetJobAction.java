/*
 * Serves a GET REST endpoint that returns one job, looked up by type and id. The request is built
 * from the path parameters and sent asynchronously to the get-job transport action via the node
 * client. The reply is rendered to JSON with a status that reflects whether a job came back.
 */
package io.siren.federate.connector.rest.job;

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
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Rest action for getting information about a job. This class listens to the 
 * path: /_siren/connector/jobs/{type}/{id}
 *
 * @deprecated This class will be removed in next major release.
 */
@Deprecated(since = "33.0")
public class GetJobAction extends BaseRestHandler implements JobPaths {
  /**
   * Appends /{type}/{id} to the shared jobs path; both placeholders are read as request
   * parameters.
   */
  public static final String GET_PATH = JOBS_PATH.concat("/{type}/{id}");
  
  public GetJobAction(RestController controller) {
  }

  @Override
  public String getName() {
    return "get_job_action";
  }

  public List<Route> routes() {
    // One deprecated GET route; calling it adds a deprecation warning tied to the current REST API
    // version.
    return Collections.singletonList(
      Route.builder(RestRequest.Method.GET, GET_PATH)
        .deprecated("The Job API has been deprecated and is scheduled to be removed in next major release.",
            RestApiVersion.current())
        .build()
    );
  }
  
  @Override
  protected final RestChannelConsumer prepareRequest(final RestRequest request, 
                                             final NodeClient client) 
  throws IOException {
    // Reading id and type before returning the consumer marks them as consumed, which
    // BaseRestHandler requires or it fails the request for unrecognized parameters.
    GetJobRequest getRequest = new GetJobRequest(request.param("id"), request.param("type"));
    
    // The lambda runs once the channel is available; the transport call is asynchronous, and the
    // listener writes the response when the result arrives.
    return channel -> {
      client.admin().cluster().execute(GetJobActionType.INSTANCE, getRequest,
        new RestBuilderListener<GetJobResponse>(channel) {
          @Override
          public final RestResponse buildResponse(final GetJobResponse response, 
                                                  final XContentBuilder builder) 
                                                  throws Exception {
            response.toXContent(builder, ToXContent.EMPTY_PARAMS);
            
            // Returns 200 when getJob() is non-null and 404 otherwise, so a nonexistent id still
            // returns the serialized body, but with 404.
            return new RestResponse(response.getJob() != null ? 
                                         RestStatus.OK : RestStatus.NOT_FOUND, builder);
          }
        });
    };
  }
}
