package io.siren.federate.core.rest.license;

import java.io.IOException;

import io.siren.federate.core.action.license.delete.DeleteLicenseRequest;
import io.siren.federate.core.action.license.delete.DeleteLicenseAction;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.AcknowledgedRestListener;

/**
 * Handles DELETE on the license path and replies with the cluster action's acknowledgement.
 */
public class DeleteLicenseRestHandler extends LicenseRestHandler {

    public DeleteLicenseRestHandler(Settings settings, RestController controller) {
        super(settings);
        controller.registerHandler(RestRequest.Method.DELETE, LICENSE_PATH, this);
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // The delete request takes no parameters. The action runs only when the returned consumer
        // is invoked with the channel.
        return channel -> client.admin().cluster().execute(DeleteLicenseAction.INSTANCE, new DeleteLicenseRequest(), new AcknowledgedRestListener<>(channel));
    }

}
