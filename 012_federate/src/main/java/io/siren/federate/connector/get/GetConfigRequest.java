/*
 * Carries the id and optional version of a configuration lookup, with its fields and stream
 * handling inherited from the shared base request.
 */
package io.siren.federate.connector.get;

import io.siren.federate.connector.action.config.AbstractConfigRequest;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.core.Nullable;

/**
 * A request to get a configuration.
 */
public class GetConfigRequest extends AbstractConfigRequest<GetConfigRequest> {

    /**
     * Constructor only for internal transport purposes.
     */
    public GetConfigRequest() {
    }

    public GetConfigRequest(String id, @Nullable Long version) {
        super(id, version);
    }

    public GetConfigRequest(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    protected GetConfigRequest self() {
        return this;
    }
}
