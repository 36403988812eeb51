/*
 * Serves POST /_siren/connector/jobs/{type}/{id}/_abort as a deprecated route. It passes the
 * path's id and type to the cluster-level abort action through a GetJobRequest. The returned job
 * is rendered with status 200, or with 404 when the response carries no job.
 */
package io.siren.federate.connector.rest.jobs;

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
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

@Deprecated(since = "33.0")
public class AbortJobRestHandler extends BaseRestHandler implements JobPaths {
    /**
     * Resolves to "/_siren/connector/jobs/{type}/{id}/_abort".
     */
    public static final String ABORT_JOB_PATH = JOBS_PATH.concat("/{type}/{id}/_abort");

    public AbortJobRestHandler(final RestController controller) {
    }

    @Override
    public String getName() {
        return "abort_job_action";
    }

    @Override
    public List<Route> routes() {
        // The single route is marked deprecated for the current REST API version, with the message
        // given here.
        return Collections.singletonList(Route.builder(RestRequest.Method.POST, ABORT_JOB_PATH)
                .deprecated("The Job API has been deprecated and is scheduled to be removed in next major release.",
                        RestApiVersion.current())
                .build());
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // Reads both path parameters before returning the consumer; the abort action takes the
        // same request type that the get handler uses.
        final GetJobRequest getRequest = new GetJobRequest(request.param("id"), request.param("type"));
        return channel -> client.admin()
                .cluster()
                .execute(AbortJobAction.INSTANCE, getRequest, new RestBuilderListener<GetJobResponse>(channel) {
                    @Override
                    public final RestResponse buildResponse(final GetJobResponse response, final XContentBuilder builder)
                            throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // The body is rendered before the status is chosen, so a 404 still carries
                        // whatever the response writes for a missing job.
                        return new RestResponse(response.getJob() != null ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                    }
                });
    }
}
