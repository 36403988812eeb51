package io.siren.federate.connector.action.config.delete;

import io.siren.federate.connector.action.config.DocumentResponseBase;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.core.Nullable;

/**
 * The result of a delete: found is false when there was no document with the id.
 */
public class DeleteConfigResponse extends DocumentResponseBase {

    public DeleteConfigResponse(String id, @Nullable Long version, boolean found) {
        super(id, version, found);
    }

    public DeleteConfigResponse(StreamInput in) throws IOException {
        readFrom(in);
    }
}
