/*
 * Carries a configuration document's id, raw source bytes and content type to the master node. It
 * checks that id and source are present, and writes the three fields in a fixed order.
 */
package io.siren.federate.connector.action.config.encrypt;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.XContentType;

/**
 * A request to encrypt the configuration document with the given id and source.
 */
public class EncryptConfigDocumentRequest extends MasterNodeRequest<EncryptConfigDocumentRequest> {

    private final String id;
    private final BytesReference source;
    private final XContentType xContentType;

    public EncryptConfigDocumentRequest(String id, BytesReference source, XContentType xContentType) {
        this.id = id;
        this.source = source;
        this.xContentType = xContentType;
    }

    public EncryptConfigDocumentRequest(StreamInput in) throws IOException {
        // The fields are final, so they are read here directly, in the order writeTo writes them:
        // id, source, then content type.
        super(in);
        this.id = in.readString();
        this.source = in.readBytesReference();
        this.xContentType = in.readEnum(XContentType.class);
    }

    public String getId() {
        return id;
    }

    public BytesReference getSource() {
        return source;
    }

    public XContentType getXContentType() {
        return xContentType;
    }

    @Override
    public ActionRequestValidationException validate() {
        // Errors are accumulated, so a request that lacks both id and source reports both errors.
        ActionRequestValidationException validationException = null;
        if (Strings.isNullOrEmpty(id)) {
            validationException = ValidateActions.addValidationError("id is missing", validationException);
        }
        // A source of zero bytes counts as missing, the same as a null source.
        if (source == null || source.length() == 0) {
            validationException = ValidateActions.addValidationError("source is missing", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(id);
        out.writeBytesReference(source);
        // writeEnum sends the constant's ordinal, so both ends need the same XContentType
        // constants in the same order.
        out.writeEnum(xContentType);
    }
}
