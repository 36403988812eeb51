/*
 * Exposes validation of a stored datasource configuration over HTTP POST. Each request carries
 * only the path id, wrapped in the same DatasourceRequest type the get handler uses. The given
 * validate action runs through the cluster admin client, and its DescribeDatasourceResponse is
 * written as XContent. The status reports the outcome: 200 when the response is valid, otherwise
 * 404.
 */
package io.siren.federate.connector.rest.handler;

import io.siren.federate.connector.action.config.get.DatasourceRequest;
import io.siren.federate.connector.action.config.validate.DescribeDatasourceResponse;
import org.elasticsearch.action.ActionType;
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
 * Abstract REST handler for validating configuration documents.
 */
public abstract class AbstractValidateConfigRestHandler extends BaseRestHandler {

    /**
     * The action that validates the configuration named by the id; its response type is fixed,
     * unlike the generic get handler.
     */
    private final ActionType<DescribeDatasourceResponse> validateAction;

    /**
     * Creates the action to validate these specific documents.
     *
     * @param settings          The settings for the node
     * @param path              The specific path for this action.
     * @param controller        The controller to register this action.
     * @param validateAction    The specific action to create
     */
    protected AbstractValidateConfigRestHandler(final Settings settings,
                                                final String path,
                                                final RestController controller,
                                                final ActionType<DescribeDatasourceResponse> validateAction) {
        super(settings);
        // POST, not GET, is bound; no request body is read, only the id.
        controller.registerHandler(RestRequest.Method.POST, path, this);
        this.validateAction = validateAction;
    }

    @Override
    protected final RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) {
        // Any request body is ignored; a path without an id placeholder yields a null id.
        final DatasourceRequest validateConfigDocumentRequest = new DatasourceRequest(request.param("id"));
        return channel -> client.admin().cluster().execute(validateAction, validateConfigDocumentRequest,
                new RestBuilderListener<DescribeDatasourceResponse>(channel) {
                    @Override
                    public RestResponse buildResponse(final DescribeDatasourceResponse response, final XContentBuilder builder)
                            throws Exception {
                        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
                        // An invalid configuration is reported as 404 with the full response body
                        // still written, so a 404 here does not mean the body is empty.
                        return new BytesRestResponse((response.isValid() ? RestStatus.OK : RestStatus.NOT_FOUND), builder);
                    }
                });
    }
}
