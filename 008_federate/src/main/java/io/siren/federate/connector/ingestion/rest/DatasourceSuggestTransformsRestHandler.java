/*
 * Serves a POST endpoint that builds a ConfigDatasourceRequest from the URL id, the raw body and
 * its content type, then runs SuggestIngestionAction through the cluster admin client. The
 * SuggestTransformResponse is serialized as the body, and its found flag picks between 200 and
 * 404.
 */
package io.siren.federate.connector.ingestion.rest;

import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.datasource.ConfigDatasourceRequest;
import io.siren.federate.connector.action.ingestion.suggest.SuggestIngestionAction;
import io.siren.federate.connector.suggest.SuggestTransformResponse;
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
public class DatasourceSuggestTransformsRestHandler extends BaseRestHandler implements IngestionPaths {
    /**
     * Resolves to /_siren/connector/ingestion/{id}/_transforms; the {id} segment is read back as
     * the id parameter.
     */
    public static final String suggestTransformsPath = BASE_PATH + "/{id}/_transforms";

    public DatasourceSuggestTransformsRestHandler(RestController controller) {
    }
    @Override
    public String getName() {
        return "datasource_suggest_transforms_action";
    }

    @Override
    public List<Route> routes() {
        // A single POST route. The deprecation message is attached so that Elasticsearch warns
        // callers.
        return Collections.singletonList(Route.builder(RestRequest.Method.POST, suggestTransformsPath)
                .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next major release.", RestApiVersion.current()).build());
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) {
        // The generic ConfigDatasourceRequest carries the id, the unparsed body bytes and the
        // content type as they are. The action, not this handler, interprets the body.
        final var suggestTransformsRequest = new ConfigDatasourceRequest(request.param("id"), request.content(), request.getXContentType());
        return channel -> client.admin().cluster().execute(SuggestIngestionAction.INSTANCE, suggestTransformsRequest, new RestBuilderListener<>(channel) {
            @Override
            public RestResponse buildResponse(final SuggestTransformResponse suggestTransformsResponse, final XContentBuilder builder) throws Exception {
                suggestTransformsResponse.toXContent(builder, ToXContent.EMPTY_PARAMS);
                // A found response gives 200, and a not-found one gives 404 while still carrying
                // the serialized response.
                return new RestResponse(suggestTransformsResponse.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
            }
        });
    }

}
