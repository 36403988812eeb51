/*
 * Serves POST on /_siren/connector/ingestion/{id}/_run. It wraps the URL id in a
 * ConfigDocumentGetRequest and runs RunIngestionAction through the cluster admin client. The
 * RunIngestionResponse is serialized as the body, and its found flag sets the status to 200 or
 * 404.
 */
package io.siren.federate.connector.ingestion.rest;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.action.ingestion.run.RunIngestionAction;
import io.siren.federate.connector.action.ingestion.run.RunIngestionResponse;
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
public class RunIngestionRestHandler extends BaseRestHandler {
    /**
     * This class does not implement IngestionPaths, so the prefix is named through the interface.
     * The result is /_siren/connector/ingestion/{id}/_run.
     */
    public static final String runPath = IngestionPaths.BASE_PATH + "/{id}/_run";

    public RunIngestionRestHandler(RestController controller) {
    }

    @Override
    public String getName() {
        return "run_ingestion_action";
    }

    @Override
    public List<Route> routes() {
        return Collections.singletonList(Route.builder(RestRequest.Method.POST, runPath)
                .deprecated("The Ingestion API has been deprecated and is scheduled to be removed in next major release.", RestApiVersion.current()).build());
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest restRequest, final NodeClient client) throws IOException {
        // Only the id is read. No request body is passed to the action, and the id is carried in
        // the same request type used to fetch a config document.
        ConfigDocumentGetRequest runConfigDocumentRequest = new ConfigDocumentGetRequest(restRequest.param("id"));
        return channel -> client.admin().cluster().execute(RunIngestionAction.INSTANCE, runConfigDocumentRequest, new RestBuilderListener<>(channel) {

            @Override
            public RestResponse buildResponse(RunIngestionResponse response, XContentBuilder builder) throws Exception {
                response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                // If the ingestion is not found, the response is 404 with the serialized body;
                // otherwise it is 200. Action failures take the listener's failure path.
                return new RestResponse(response.isFound() ? RestStatus.OK : RestStatus.NOT_FOUND, builder);
            }
        });
    }

}
