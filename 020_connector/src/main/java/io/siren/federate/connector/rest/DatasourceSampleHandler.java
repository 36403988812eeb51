package io.siren.federate.connector.rest;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

/**
 * Passes a sample request for one datasource, with the request body, to DatasourceSampleAction.
 */
public class DatasourceSampleHandler extends BaseRestHandler implements ConnectorHandler {

    public static final String PATH = "/_siren/connector/datasource" + "/{id}/_sample";

    public DatasourceSampleHandler(RestController controller) {
        controller.registerHandler(RestRequest.Method.POST, PATH, this);
    }

    @Override
    public String getName() {
        return "datasource_query_sample_action";
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, final NodeClient client) {
        // The body goes on as raw bytes together with its content type, and none of it is parsed
        // here. Reading id now counts it as consumed before prepareRequest returns.
        final io.siren.federate.connector.action.datasource.sample.DatasourceSampleRequest datasourceSampleRequest =
            new io.siren.federate.connector.action.datasource.sample.DatasourceSampleRequest(request.param("id"), request.content(), request.getXContentType());
        return channel -> {
            client.admin().cluster().execute(io.siren.federate.connector.action.datasource.sample.DatasourceSampleAction.INSTANCE, datasourceSampleRequest,
                    new RestBuilderListener<io.siren.federate.connector.action.datasource.sample.DatasourceSampleResponse>(channel) {
                        @Override
                        public RestResponse buildResponse(final io.siren.federate.connector.action.datasource.sample.DatasourceSampleResponse response, final XContentBuilder builder)
                                throws Exception {
                            response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                            // Not found gives 404, and the serialized response is still sent as
                            // the body.
                            return new BytesRestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                        }
                    });
        };
    }
}
