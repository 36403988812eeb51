/*
 * Accepts a license via PUT or POST on the license path. The raw request body is copied into a put
 * request for the license put action, and the acknowledged response is written back as JSON.
 */
package io.siren.federate.core.rest.license;

import java.io.IOException;
import java.util.List;

import io.siren.federate.core.action.license.put.LicensePutAction;
import io.siren.federate.core.action.license.put.PutLicenseRequest;

import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.rest.action.RestBuilderListener;

public class PutLicenseRestHandler extends LicenseRestHandler {

    public PutLicenseRestHandler(Settings settings, RestController controller) {
        super(settings);
    }

    @Override
    public List<Route> routes() {
        // Both methods map to the same handling, so clients may use either one.
        return List.of(new Route(RestRequest.Method.PUT, LICENSE_PATH), new Route(RestRequest.Method.POST, LICENSE_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, NodeClient client) throws IOException {
        final PutLicenseRequest putLicenseRequest = new PutLicenseRequest();
        // The body is copied to a byte array while the request is being prepared, before the
        // channel consumer runs. Its content is passed on unparsed.
        putLicenseRequest.setContent(BytesReference.toBytes(request.content()));

        return channel -> client.admin().cluster().execute(LicensePutAction.INSTANCE, putLicenseRequest, new RestBuilderListener<AcknowledgedResponse>(channel) {
            @Override
            public RestResponse buildResponse(AcknowledgedResponse licenseUpdateResponse, XContentBuilder builder) throws Exception {
                // The acknowledged response serialises itself with empty params. The status is 200
                // whether or not the acknowledgement is true.
                licenseUpdateResponse.toXContent(builder, ToXContent.EMPTY_PARAMS);
                return new RestResponse(RestStatus.OK, builder);
            }
        });
    }

}
