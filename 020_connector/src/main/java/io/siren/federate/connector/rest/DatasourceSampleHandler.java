/*
 * Answers POST /_siren/connector/datasource/{id}/_sample by wrapping the id path segment, the raw
 * request body and its content type in a SampleRequest. It runs SampleAction through the cluster
 * admin client and serializes the SampleResponse. The request is built inside prepareRequest,
 * before the channel consumer is returned. The response's isFound flag picks between 200 and 404.
 */
package io.siren.federate.connector.rest;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

public class DatasourceSampleHandler extends BaseRestHandler implements ConnectorHandler {

    /**
     * The {id} placeholder supplies the "id" parameter, which is the only request parameter this
     * handler reads.
     */
    public static final String PATH = "/_siren/connector/datasource" + "/{id}/_sample";

    public DatasourceSampleHandler(RestController controller) {
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(RestRequest.Method.POST, PATH));
    }

    @Override
    public String getName() {
        return "datasource_query_sample_action";
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, final NodeClient client) {
        // The body bytes and their XContentType are handed over as they arrive, without being
        // parsed here, so the content type stays paired with the bytes it describes.
        final io.siren.federate.connector.action.ingestion.sample.SampleRequest datasourceSampleRequest =
            new io.siren.federate.connector.action.ingestion.sample.SampleRequest(request.param("id"), request.content(), request.getXContentType());
        return channel -> {
            client.admin().cluster().execute(io.siren.federate.connector.action.ingestion.sample.SampleAction.INSTANCE, datasourceSampleRequest,
                    new RestBuilderListener<io.siren.federate.connector.action.ingestion.sample.SampleResponse>(channel) {
                        @Override
                        public RestResponse buildResponse(final io.siren.federate.connector.action.ingestion.sample.SampleResponse response, final XContentBuilder builder)
                                throws Exception {
                            response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                            // A response whose isFound is false is still serialized in full and
                            // sent with status 404.
                            return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                        }
                    });
        };
    }
}
