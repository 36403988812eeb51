/*
 * Request of the license put action; the content travels as a byte array after the fields of the
 * acknowledged request.
 */
package io.siren.federate.core.action.license.put;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.support.master.AcknowledgedRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Carries the license content, unparsed, to the master node.
 */
public class PutLicenseRequest extends AcknowledgedRequest<PutLicenseRequest> {

    /**
     * Unset until setContent is called; set it before sending, since writeTo writes it as it is.
     */
    private byte[] licenseData;

    public PutLicenseRequest() {
    }

    public PutLicenseRequest(StreamInput in) throws IOException {
        super(in);
        // Read after the superclass fields, in the same order writeTo writes them.
        licenseData = in.readByteArray();
    }

    public void setContent(byte[] content) {
        this.licenseData = content;
    }

    public byte[] getLicenseData() {
        return licenseData;
    }

    @Override
    public ActionRequestValidationException validate() {
        // Nothing is checked here, so empty content is not rejected at this stage.
        return null;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeByteArray(licenseData);
    }
}
