/*
 * Names a config document by id for master-node read actions; the id can be set at construction or
 * later with setId. The id travels as an optional string, so null survives serialization, and
 * validate rejects a null or empty id. equals and hashCode depend only on the id and the exact
 * class.
 */
package io.siren.federate.connector.action.configdocument.get;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.master.MasterNodeRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Names a config document by its id.
 */
public class ConfigDocumentGetRequest extends MasterNodeRequest<ConfigDocumentGetRequest> {

    private String id;

    /**
     * Leaves the id null; setId must be called before the request passes validation.
     */
    public ConfigDocumentGetRequest() {
    }

    public ConfigDocumentGetRequest(String id) {
        this.id = id;
    }

    public ConfigDocumentGetRequest(StreamInput in) throws IOException {
        super(in);
        id = in.readOptionalString();
    }

    public ConfigDocumentGetRequest setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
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
    }

    @Override
    public boolean equals(Object other) {
        // Requiring the same runtime class stops a subclass instance from equalling a plain
        // request with the same id. hashCode stays consistent, since equal objects share an id.
        return other instanceof ConfigDocumentGetRequest o && getClass() == o.getClass() && Objects.equals(id, o.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
