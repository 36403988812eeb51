package io.siren.federate.connector.transport.metadata;

import java.io.IOException;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;

/**
 * Asks for the catalogs, schemas and tables of the datasource with the given id. A catalog or a
 * schema, when given, restricts the answer to it.
 */
public class MetadataRequest extends ActionRequest {

    private final String id;
    private final String catalog;
    private final String schema;

    public MetadataRequest(String id, @Nullable String catalog, @Nullable String schema) {
        this.id = id;
        this.catalog = catalog;
        this.schema = schema;
    }

    /**
     * Reads the fields in the order writeTo writes them: id, catalog, schema.
     */
    public MetadataRequest(StreamInput in) throws IOException {
        super(in);
        this.id = in.readString();
        this.catalog = in.readOptionalString();
        this.schema = in.readOptionalString();
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getCatalog() {
        return catalog;
    }

    @Nullable
    public String getSchema() {
        return schema;
    }

    @Override
    public ActionRequestValidationException validate() {
        if (Strings.isNullOrEmpty(id)) {
            return ValidateActions.addValidationError("datasource id is missing", null);
        }
        return null;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(id);
        out.writeOptionalString(catalog);
        out.writeOptionalString(schema);
    }
}
