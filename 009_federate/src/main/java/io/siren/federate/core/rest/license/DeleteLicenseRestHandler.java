/*
 * Serves DELETE on the license path by sending an empty delete request to the license delete
 * action through the cluster admin client. The action's response is written back as XContent by
 * the standard REST listener.
 */
package io.siren.federate.core.rest.license;

import java.io.IOException;
import java.util.List;

import io.siren.federate.core.action.license.delete.DeleteLicenseRequest;
import io.siren.federate.core.action.license.delete.LicenseDeleteAction;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestToXContentListener;

public class DeleteLicenseRestHandler extends LicenseRestHandler {

    /**
     * The controller argument is accepted but not used here, and settings are only passed up.
     */
    public DeleteLicenseRestHandler(Settings settings, RestController controller) {
        super(settings);
    }

    @Override
    public List<Route> routes() {
        return List.of(new Route(RestRequest.Method.DELETE, LICENSE_PATH));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // The request body and parameters play no part; every delete request is built the same
        // way.
        return channel -> client.admin().cluster().execute(LicenseDeleteAction.INSTANCE, new DeleteLicenseRequest(), new RestToXContentListener<>(channel));
    }

}
