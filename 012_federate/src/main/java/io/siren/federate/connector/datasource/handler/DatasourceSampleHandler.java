package io.siren.federate.connector.datasource.handler;

import io.siren.federate.connector.action.datasource.sample.DatasourceSampleAction;
import io.siren.federate.connector.action.datasource.sample.DatasourceSampleRequest;
import io.siren.federate.connector.action.datasource.sample.DatasourceSampleResponse;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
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
 * POST handler that forwards the request body to the sample action for the datasource named in the
 * path.
 */
public class DatasourceSampleHandler extends BaseRestHandler implements DatasourcePaths {

    public static final String SAMPLE_PATH = BASE_PATH + "/{id}/_sample";

    public DatasourceSampleHandler(final Settings settings,
                                   final RestController controller) {
        super(settings);
        controller.registerHandler(RestRequest.Method.POST,
                SAMPLE_PATH, this);
    }

    @Override
    public String getName() {
        return "datasource_query_sample_action";
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request,
                                                       final NodeClient client) {
        // The version is optional and stays null when absent. A value that is not a Java long,
        // such as "abc", throws NumberFormatException here, before any action runs.
        Long version = null;
        if (request.hasParam("version")) {
            version = Long.parseLong(request.param("version"));
        }

        // The raw body and its content type are passed on unparsed, and the action reads them.
        final DatasourceSampleRequest datasourceSampleRequest = new DatasourceSampleRequest(request.param("id"),
                version, request.content(), request.getXContentType());

        return channel -> client.admin().cluster().execute(DatasourceSampleAction.INSTANCE, datasourceSampleRequest,
                new RestBuilderListener<DatasourceSampleResponse>(channel) {

                    @Override
                    public RestResponse buildResponse(final DatasourceSampleResponse response,
                        final XContentBuilder builder) throws Exception {

                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);

                        // Same status rule as the metadata handlers: 404 when not found, with the
                        // body still written.
                        return new BytesRestResponse(response
                                .isFound() ? RestStatus.OK : RestStatus.NOT_FOUND,
                                builder);
                    }
                });
    }

}
