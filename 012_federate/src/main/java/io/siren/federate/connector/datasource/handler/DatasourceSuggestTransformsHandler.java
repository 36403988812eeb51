/*
 * Serves POST requests on a datasource's transforms path. It wraps the path id, the raw body and
 * its content type in a ConfigDatasourceRequest and runs SuggestIngestionAction through the
 * cluster admin client. The reply is the SuggestTransformResponse serialized as XContent, with
 * status 200 when it reports found and 404 otherwise. The constructor keeps no state, and routes()
 * declares the one POST route.
 */
package io.siren.federate.connector.datasource.handler;

import io.siren.federate.connector.action.datasource.ConfigDatasourceRequest;
import io.siren.federate.connector.action.ingestion.suggest.SuggestIngestionAction;
import io.siren.federate.connector.suggest.SuggestTransformResponse;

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

public class DatasourceSuggestTransformsHandler extends BaseRestHandler implements DatasourcePaths {

    public static final String TRANSFORMS_PATH = BASE_PATH + "/{id}/_transforms";

    public DatasourceSuggestTransformsHandler(final Settings settings,
                                              final RestController controller) {
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.POST, TRANSFORMS_PATH));
    }

    @Override
    public String getName() {
        return "datasource_suggest_transforms_action";
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request,
                                                       final NodeClient client) {
        // The version is optional and is null when absent. Non-numeric text throws
        // NumberFormatException from prepareRequest, so no action is run. The request carries no
        // version, so the current datasource is used.
        Long version = null;
        // Reading "version" through request.param also marks it consumed, which keeps
        // BaseRestHandler from rejecting the request for that parameter.
        if (request.hasParam("version")) {
            version = Long.parseLong(request.param("version"));
        }

        // ConfigDatasourceRequest carries the id from the {id} segment plus the unparsed body and
        // its content type; reading the body is left to SuggestIngestionAction.
        final ConfigDatasourceRequest suggestTransformsRequest = new ConfigDatasourceRequest(request.param("id"),
                request.content(), request.getXContentType());

        // Construction is eager and execution is deferred until the REST layer supplies the
        // channel.
        return channel -> client.admin().cluster().execute(SuggestIngestionAction.INSTANCE, suggestTransformsRequest,
                new RestBuilderListener<SuggestTransformResponse>(channel) {

                    @Override
                    public RestResponse buildResponse(final SuggestTransformResponse response,
                        final XContentBuilder builder) throws Exception {

                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);

                        // The response is written into the builder first, so a 404 reply still
                        // includes the serialized suggestion content.
                        return new RestResponse(response
                                .isFound() ? RestStatus.OK : RestStatus.NOT_FOUND,
                                builder);
                    }
                });
    }

}
