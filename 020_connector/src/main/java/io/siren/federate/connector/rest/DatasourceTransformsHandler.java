/*
 * Answers POST /_siren/connector/datasource/{id}/_transforms by putting the id path segment, the
 * raw body and its content type into a ConfigDatasourceRequest. It sends that request as
 * SuggestIngestionAction through the cluster admin client, and the SuggestTransformResponse it
 * gets back is written as the body. The request is built in prepareRequest, before the channel
 * consumer is returned. The response's isFound flag sets the HTTP status.
 */
package io.siren.federate.connector.rest;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.datasource.ConfigDatasourceRequest;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

public class DatasourceTransformsHandler extends BaseRestHandler implements ConnectorHandler {

    /**
     * The {id} placeholder is read below as request.param("id").
     */
    public static final String PATH = "/_siren/connector/datasource" + "/{id}/_transforms";

    public DatasourceTransformsHandler(RestController controller) {
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(new Route(RestRequest.Method.POST, PATH));
    }

    @Override
    public String getName() {
        return "datasource_suggest_transforms_action";
    }

    @Override
    protected final RestChannelConsumer prepareRequest(RestRequest request, final NodeClient client) {
        // The request type is ConfigDatasourceRequest, not a type of its own. It holds the id, the
        // unparsed body and its XContentType, and no query parameter is read.
        final ConfigDatasourceRequest suggestTransformsRequest =
                new ConfigDatasourceRequest(request.param("id"), request.content(), request.getXContentType());
        return channel -> {
            client.admin().cluster().execute(io.siren.federate.connector.action.ingestion.suggest.SuggestIngestionAction.INSTANCE, suggestTransformsRequest,
                    new RestBuilderListener<io.siren.federate.connector.suggest.SuggestTransformResponse>(channel) {
                        @Override
                        public RestResponse buildResponse(final io.siren.federate.connector.suggest.SuggestTransformResponse response, final XContentBuilder builder)
                                throws Exception {
                            response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                            // The body is serialized whatever isFound reports, and only the status
                            // differs: 200 when it is true, 404 when it is false.
                            return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
                        }
                    });
        };
    }
}
