/*
 * Serves POST requests on a datasource's sample path. It builds a SampleRequest from the path id,
 * the raw request body and its content type, and runs SampleAction through the cluster admin
 * client. The reply carries the response's XContent, with 200 when the response reports found and
 * 404 otherwise. The constructor stores nothing, and routes() declares the single route.
 */
package io.siren.federate.connector.datasource.handler;

import io.siren.federate.connector.action.ingestion.sample.SampleAction;
import io.siren.federate.connector.action.ingestion.sample.SampleRequest;
import io.siren.federate.connector.action.ingestion.sample.SampleResponse;

import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

public class DatasourceSampleHandler extends BaseRestHandler implements DatasourcePaths {

    public static final String SAMPLE_PATH = BASE_PATH + "/{id}/_sample";

    public DatasourceSampleHandler(final Settings settings,
                                   final RestController controller) {
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.POST, SAMPLE_PATH));
    }

    @Override
    public String getName() {
        return "datasource_query_sample_action";
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request,
                                                       final NodeClient client) {
        // The version is optional and stays null when absent. A value that is not a Java long,
        // such as "abc", throws NumberFormatException here, before any action runs. The sample
        // request carries no version, so the current datasource is sampled.
        Long version = null;
        // Reading "version" through request.param marks it consumed, so BaseRestHandler accepts a
        // request that carries it.
        if (request.hasParam("version")) {
            version = Long.parseLong(request.param("version"));
        }

        // The body is passed unparsed together with its content type, so interpreting the sample
        // options is left to the action.
        final SampleRequest datasourceSampleRequest = new SampleRequest(request.param("id"),
                request.content(), request.getXContentType());

        // The request object is complete before this lambda is returned; SampleAction runs only
        // when the REST layer invokes it with the channel.
        return channel -> client.admin().cluster().execute(SampleAction.INSTANCE, datasourceSampleRequest,
                new RestBuilderListener<SampleResponse>(channel) {

                    @Override
                    public RestResponse buildResponse(final SampleResponse response,
                        final XContentBuilder builder) throws Exception {

                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);

                        // The found flag alone picks the status; the serialized body is sent in
                        // both cases.
                        return new RestResponse(response
                                .isFound() ? RestStatus.OK : RestStatus.NOT_FOUND,
                                builder);
                    }
                });
    }

}
