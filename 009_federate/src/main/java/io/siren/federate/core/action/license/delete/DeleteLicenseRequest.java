package io.siren.federate.core.action.license.delete;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.support.master.AcknowledgedRequest;
import org.elasticsearch.common.io.stream.StreamInput;

/**
 * Asks the master node to remove the stored license. It has no parameters.
 */
public class DeleteLicenseRequest extends AcknowledgedRequest<DeleteLicenseRequest> {

    public DeleteLicenseRequest() {
    }

    public DeleteLicenseRequest(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public ActionRequestValidationException validate() {
        return null;
    }
}
