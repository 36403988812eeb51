/*
 * Delete request for a configuration document. It carries the document id and an optional expected
 * version through the shared base.
 */
package io.siren.federate.connector.action.config.delete;

import io.siren.federate.connector.action.config.AbstractConfigRequest;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.core.Nullable;

/**
 * A request to delete a configuration document.
 */
public class DeleteConfigRequest extends AbstractConfigRequest<DeleteConfigRequest> {

    public DeleteConfigRequest(String id, @Nullable Long version) {
        super(id, version);
    }

    public DeleteConfigRequest(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    protected DeleteConfigRequest self() {
        // Gives the base class's fluent setters this concrete type.
        return this;
    }
}
