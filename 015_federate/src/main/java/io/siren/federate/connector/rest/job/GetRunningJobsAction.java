/*
 * Handles GET requests for the running jobs of one type. The type path parameter becomes a
 * JobsRequest, which the node client runs through GetRunningJobsActionType. The JobsNodesResponse
 * that comes back is written as JSON.
 */
package io.siren.federate.connector.rest.job;

import io.siren.federate.connector.jobs.node.GetRunningJobsActionType;
import io.siren.federate.connector.jobs.node.JobsNodesResponse;
import io.siren.federate.connector.jobs.node.JobsRequest;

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
 * Rest action for getting information about all running jobs. This class listens to the 
 * path: /_siren/connector/jobs/{type}
 *
 * @deprecated This class will be removed in next major release.
 */
@Deprecated(since = "33.0")
public class GetRunningJobsAction extends BaseRestHandler implements JobPaths {
  /**
   * Only the {type} segment follows the shared jobs path, one level shorter than the single-job
   * routes.
   */
  public static final String RUNNING_PATH = JOBS_PATH.concat("/{type}");

  public GetRunningJobsAction(RestController controller) {
  }

  @Override
  public String getName() {
    return "get_running_jobs_action";
  }

  public List<Route> routes() {
    // One deprecated GET route; deprecation warnings use the current REST API version.
    return Collections.singletonList(
      Route.builder(RestRequest.Method.GET, RUNNING_PATH)
        .deprecated("The Job API has been deprecated and is scheduled to be removed in next major release.",
            RestApiVersion.current())
        .build()
    );
  }
  
  @Override
  protected final RestChannelConsumer prepareRequest(final RestRequest request, 
                                                     final NodeClient client) 
  throws IOException {
    // The type is read here, so BaseRestHandler counts it as consumed before the consumer is
    // returned.
    JobsRequest getRequest = new JobsRequest(request.param("type"));
    
    return channel -> {
      client.admin().cluster().execute(GetRunningJobsActionType.INSTANCE, getRequest,
        new RestBuilderListener<JobsNodesResponse>(channel) {
          @Override
          public final RestResponse buildResponse(final JobsNodesResponse response,
                                                  final XContentBuilder builder) 
                                                  throws Exception {
            response.toXContent(builder, ToXContent.EMPTY_PARAMS);
            
            // Unlike the single-job handlers, the status is always 200 whatever the response
            // holds.
            return new RestResponse(RestStatus.OK, builder);
          }
        });
    };
  }
}
