/*
 * Request naming a configuration id and an optional version. Construction and stream reading go to
 * AbstractConfigRequest, and equality depends only on the id and version.
 */
package io.siren.federate.connector.actions.get;

import io.siren.federate.connector.action.config.AbstractConfigRequest;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.core.Nullable;

public class GetConfigRequest extends AbstractConfigRequest<GetConfigRequest> {

    /**
     * Empty request, to be filled in by the base class's setters.
     */
    public GetConfigRequest() {
    }

    /**
     * @param id the unique identifier of the configuration.
     * @param version the version of the document to retrieve.
     */
    public GetConfigRequest(String id, @Nullable Long version) {
        super(id, version);
    }

    /**
     * Stream constructor registered as the request reader by the get and internal actions.
     */
    public GetConfigRequest(StreamInput in) throws IOException {
        super(in);
    }

    /**
     * Returns this request as its own type for the base class.
     */
    @Override
    protected GetConfigRequest self() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        // Uses instanceof, so a subclass instance with the same id and version counts as equal.
        if (!(other instanceof GetConfigRequest)) {
            return false;
        }

        GetConfigRequest o = (GetConfigRequest) other;
        return Objects.equals(getId(), o.getId()) && Objects.equals(getVersion(), o.getVersion());
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals.
        return Objects.hash(getId(), getVersion());
    }
}
