/*
 * Per-node upload request holding a final reference to one byte packet. The packet is written as a
 * length-prefixed byte array after the base request fields.
 */
package io.siren.federate.core.action.admin.cluster.benchmark;

import java.io.IOException;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class UploadPacketRequest extends ActionRequest {

    private final byte[] packet;

    public UploadPacketRequest(byte[] packet) {
        this.packet = packet;
    }

    /**
     * Reads in the order writeTo writes: base fields first, then the packet.
     */
    public UploadPacketRequest(StreamInput in) throws IOException {
        super(in);
        packet = in.readByteArray();
    }

    /**
     * Rejects only a null packet; an empty array passes validation and is sent as zero bytes.
     */
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (packet == null) {
            validationException = ValidateActions.addValidationError("packet is missing", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeByteArray(packet);
    }


}
