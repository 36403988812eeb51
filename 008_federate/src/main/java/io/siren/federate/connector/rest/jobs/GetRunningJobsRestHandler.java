/*
 * Serves GET /_siren/connector/jobs/{type} as a deprecated route. It wraps the path's type in a
 * RunningJobsRequest and runs the running-jobs action on the cluster admin client. Any response
 * that comes back is rendered with status 200.
 */
package io.siren.federate.connector.rest.jobs;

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
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

@Deprecated(since = "33.0")
public class GetRunningJobsRestHandler extends BaseRestHandler implements JobPaths {
    /**
     * Resolves to "/_siren/connector/jobs/{type}".
     */
    public static final String GET_RUNNING_JOBS_PATH = JOBS_PATH.concat("/{type}");

    public GetRunningJobsRestHandler(final RestController controller) { }

    @Override
    public String getName() {
        return "get_running_jobs_action";
    }

    @Override
    public List<Route> routes() {
        // The only route is a GET, marked deprecated for the current REST API version.
        return Collections.singletonList(Route.builder(RestRequest.Method.GET, GET_RUNNING_JOBS_PATH)
                .deprecated("The Job API has been deprecated and is scheduled to be removed in next major release.",
                        RestApiVersion.current())
                .build());
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // Only the type parameter is read; it is the sole filter passed to the action.
        final RunningJobsRequest getRequest = new RunningJobsRequest(request.param("type"));
        return channel -> client.admin()
                .cluster()
                .execute(GetRunningJobsAction.INSTANCE, getRequest, new RestBuilderListener<RunningJobsResponse>(channel) {
                    @Override
                    public final RestResponse buildResponse(final RunningJobsResponse response, final XContentBuilder builder)
                            throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // Unlike the single-job handlers, the status does not depend on the
                        // content: an empty result is still a 200.
                        return new RestResponse(RestStatus.OK, builder);
                    }
                });
    }
}
