/*
 * Response to an encrypt request. It reuses the shared id, version and found fields.
 */
package io.siren.federate.connector.action.config.encrypt;

import io.siren.federate.connector.action.config.DocumentResponseBase;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.core.Nullable;

/**
 * The id and version of the document stored encrypted.
 */
public class EncryptConfigDocumentResponse extends DocumentResponseBase {

    public EncryptConfigDocumentResponse(String id, @Nullable Long version, boolean found) {
        super(id, version, found);
    }

    public EncryptConfigDocumentResponse(StreamInput in) throws IOException {
        // The fields are filled by readFrom because the base class keeps them non-final.
        readFrom(in);
    }
}
