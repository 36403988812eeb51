/*
 * Serves GET /_siren/connector/jobs/{type}/{id} as a deprecated route. It sends the path's id and
 * type as a GetJobRequest to the cluster-level get-job action and renders the response. The status
 * is 200 when a job is returned and 404 when it is not.
 */
package io.siren.federate.connector.rest.jobs;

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

@Deprecated(since = "33.0")
public class GetJobRestHandler extends BaseRestHandler implements JobPaths {
    /**
     * Resolves to "/_siren/connector/jobs/{type}/{id}".
     */
    public static final String GET_JOB_PATH = JOBS_PATH.concat("/{type}/{id}");

    public GetJobRestHandler(final RestController controller) {}

    @Override
    public String getName() {
        return "get_job_action";
    }

    @Override
    public List<Route> routes() {
        // The only route is a GET, marked deprecated for the current REST API version.
        return Collections.singletonList(Route.builder(RestRequest.Method.GET, GET_JOB_PATH)
                .deprecated("The Job API has been deprecated and is scheduled to be removed in next major release.",
                        RestApiVersion.current())
                .build());
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // Both parameters are read during preparation, before the consumer runs, so they count as
        // consumed by the handler.
        final GetJobRequest getRequest = new GetJobRequest(request.param("id"), request.param("type"));
        return channel -> client.admin()
                .cluster()
                .execute(GetJobActionType.INSTANCE, getRequest, new RestBuilderListener<GetJobResponse>(channel) {
                    @Override
                    public final RestResponse buildResponse(final GetJobResponse response, final XContentBuilder builder)
                            throws Exception {
                        // The response is rendered first and the status is chosen afterwards from
                        // whether a job is present, giving 404 for an unknown id.
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        return new RestResponse(response.getJob() != null ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                    }
                });
    }
}
