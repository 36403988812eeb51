/*
 * Holds the id and optional version shared by configuration requests sent to the master node. Its
 * fluent setters return the concrete subclass, and the stream format is the id followed by the
 * version.
 */
package io.siren.federate.connector.action.config;

import java.io.IOException;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

/**
 * A request on the stored configuration document with the given id. A null version means any
 * version.
 */
public abstract class AbstractConfigRequest<Request extends AbstractConfigRequest<Request>> extends MasterNodeRequest<Request> {

    private String id;
    private Long version;

    protected AbstractConfigRequest() {
    }

    protected AbstractConfigRequest(String id, @Nullable Long version) {
        this.id = id;
        this.version = version;
    }

    /**
     * Reads the fields in the order writeTo writes them: id, then the optional version.
     */
    protected AbstractConfigRequest(StreamInput in) throws IOException {
        super(in);
        this.id = in.readOptionalString();
        this.version = in.readOptionalLong();
    }

    /**
     * Returns the subclass instance so that setId and setVersion can be chained without casts.
     */
    protected abstract Request self();

    public String getId() {
        return id;
    }

    public Request setId(String id) {
        this.id = id;
        return self();
    }

    public Long getVersion() {
        return version;
    }

    public Request setVersion(@Nullable Long version) {
        this.version = version;
        return self();
    }

    @Override
    public ActionRequestValidationException validate() {
        // Only the id is checked: a null or empty id fails, while any version passes, null
        // included.
        if (Strings.isNullOrEmpty(id)) {
            return ValidateActions.addValidationError("id is missing", null);
        }
        return null;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        // Both values are written as optional, so a null id or a null version survives the round
        // trip.
        out.writeOptionalString(id);
        out.writeOptionalLong(version);
    }
}
