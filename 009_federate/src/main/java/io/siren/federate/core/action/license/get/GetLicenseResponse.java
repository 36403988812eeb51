/*
 * Reply of the license get action, sent from the node that ran the read back to the caller.
 */
package io.siren.federate.core.action.license.get;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

/**
 * The stored license content, null when no license is stored, and whether it is valid.
 */
public class GetLicenseResponse extends ActionResponse {

    @Nullable
    private final String content;

    private final boolean valid;

    public GetLicenseResponse(@Nullable String content, boolean valid) {
        this.content = content;
        this.valid = valid;
    }

    public GetLicenseResponse(StreamInput in) throws IOException {
        super(in);
        // Fields are read in the same order writeTo writes them, and the optional string form
        // carries a null content, so changing one method alone breaks the wire format.
        content = in.readOptionalString();
        valid = in.readBoolean();
    }

    @Nullable
    public String getContent() {
        return content;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(content);
        out.writeBoolean(valid);
    }
}
