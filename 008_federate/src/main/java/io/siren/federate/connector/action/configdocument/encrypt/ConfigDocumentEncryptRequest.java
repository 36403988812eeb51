/*
 * Carries to the master node a config document id and, optionally, the secret key the stored
 * document is encrypted with now. The key is taken out of a request body when the request is
 * built. Only the id and the key travel on the wire, both as optional strings, so either may be
 * null. validate requires a non-empty id and does not check the key.
 */
package io.siren.federate.connector.action.configdocument.encrypt;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.XContentType;

/**
 * Asks to encrypt a stored config document with the configured secret key. The body may give, as
 * "secret_key", the key the document is encrypted with now.
 */
public class ConfigDocumentEncryptRequest extends MasterNodeRequest<ConfigDocumentEncryptRequest> {

    public static final String SECRET_KEY_FIELD = "secret_key";

    private final String id;
    @Nullable
    private String secretKey;

    public ConfigDocumentEncryptRequest(String id, BytesReference source, XContentType xContentType) {
        this.id = id;
        // A null or empty body leaves secretKey null, which the transport action treats as no key
        // given.
        if (source != null && source.length() > 0) {
            // The whole body is parsed into an unordered map; any field other than secret_key is
            // ignored.
            Map<String, Object> sourceMap = XContentHelper.convertToMap(source, false, xContentType).v2();
            Object key = sourceMap.get(SECRET_KEY_FIELD);
            // Any non-null value is turned into text with toString, so a number such as 42 becomes
            // "42".
            secretKey = key == null ? null : key.toString();
        }
    }

    public ConfigDocumentEncryptRequest(StreamInput in) throws IOException {
        super(in);
        id = in.readOptionalString();
        secretKey = in.readOptionalString();
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getSecretKey() {
        return secretKey;
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        if (id == null || id.isEmpty()) {
            validationException = ValidateActions.addValidationError("[id] is missing.", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(id);
        out.writeOptionalString(secretKey);
    }
}
