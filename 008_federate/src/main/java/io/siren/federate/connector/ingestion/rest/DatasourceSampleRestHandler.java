/*
 * Serves a POST endpoint that takes a datasource id from the URL and a request body, wraps them in
 * a SampleRequest and runs SampleAction through the node client's cluster admin API. The
 * SampleResponse it gets back is written as the response body. Its found flag sets the HTTP
 * status, so a missing datasource still gets a body, sent with 404.
 */
package io.siren.federate.connector.ingestion.rest;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.ingestion.sample.SampleAction;
import io.siren.federate.connector.action.ingestion.sample.SampleRequest;
import io.siren.federate.connector.action.ingestion.sample.SampleResponse;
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
public class DatasourceSampleRestHandler extends BaseRestHandler implements IngestionPaths {
    /**
     * Resolves to /_siren/connector/ingestion/{id}/_sample; prepareRequest reads the {id} segment
     * as the id parameter.
     */
    public static final String samplePath = BASE_PATH + "/{id}/_sample";

    public DatasourceSampleRestHandler(RestController controller) {
    }
    @Override
    public String getName() {
        return "datasource_query_sample_action";
    }
    @Override
    public List<Route> routes() {
        // Only POST is routed. Elasticsearch reports the deprecation message as a warning to
        // callers of this route.
        return Collections.singletonList(Route.builder(RestRequest.Method.POST, samplePath)
                .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next major release.", RestApiVersion.current()).build());
    }
    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) {
        // The id and body are read here, before the lambda runs, so they count as consumed when
        // Elasticsearch checks for unused parameters. For example, POST .../my-src/_sample gives
        // the id my-src.
        final var datasourceSampleRequest = new SampleRequest(request.param("id"), request.content(), request.getXContentType());
        return channel -> client.admin().cluster().execute(SampleAction.INSTANCE, datasourceSampleRequest, new RestBuilderListener<>(channel) {
            @Override
            public RestResponse buildResponse(SampleResponse datasourceSampleResponse, XContentBuilder builder) throws Exception {
                datasourceSampleResponse.toXContent(builder, ToXContent.EMPTY_PARAMS);
                // The status depends only on isFound: true gives 200, and false gives 404 with the
                // same serialized body. Failures from the action take the listener's failure path
                // instead.
                return new RestResponse(datasourceSampleResponse.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
            }
        });
    }

}
