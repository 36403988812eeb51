/*
 * Serves GET on the license path. It sends a license get request whose local flag comes from the
 * "local" query parameter. The response is rendered as JSON with a "license" object holding the
 * content and its validity.
 */
package io.siren.federate.core.rest.license;

import java.io.IOException;
import java.util.List;

import io.siren.federate.core.action.license.get.GetLicenseRequest;
import io.siren.federate.core.action.license.get.GetLicenseResponse;
import io.siren.federate.core.action.license.get.LicenseGetAction;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

public class GetLicenseRestHandler extends LicenseRestHandler {

    public GetLicenseRestHandler(Settings settings, RestController controller) {
        super(settings);
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.GET, LICENSE_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, NodeClient client) throws IOException {
        final GetLicenseRequest getLicenseRequest = new GetLicenseRequest();
        // The request's own default local value is used when the parameter is absent. Reading the
        // parameter here marks it as consumed before the channel consumer is returned.
        getLicenseRequest.local(request.paramAsBoolean("local", getLicenseRequest.local()));

        return channel -> client.admin().cluster().execute(LicenseGetAction.INSTANCE, getLicenseRequest, new RestBuilderListener<GetLicenseResponse>(channel) {
            @Override
            public RestResponse buildResponse(GetLicenseResponse response, XContentBuilder builder) throws Exception {
                // A "pretty" parameter turns on indented output and adds a trailing line feed.
                if (request.hasParam("pretty")) {
                    builder.prettyPrint().lfAtEnd();
                }

                builder.startObject();
                // If no license content is present, the body is just an empty object {} and the
                // status is still OK. Otherwise the body looks like
                // {"license":{"content":...,"isValid":...}}.
                if (response.getContent() != null) {
                    builder.startObject("license");
                    builder.field("content", response.getContent());
                    builder.field("isValid", response.isValid());
                    builder.endObject();
                }
                builder.endObject();

                // Every response that reaches this builder gets status 200.
                return new RestResponse(RestStatus.OK, builder);
            }
        });
    }

}
