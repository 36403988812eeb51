package io.siren.federate.connector.tables;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Connector get table action response.
 */
public class GetTableResponse extends ActionResponse implements ToXContentObject {
    private final String        id;
    private final boolean       found;
    private final String        catalog;
    private final String        schema;
    private final String        resource;
    private final TableMetadata table;

    /**
     * Constructs a GetTableResponse.
     *
     * @param in A StreamInput.
     * @throws IOException On IO errors.
     */
    public GetTableResponse(final StreamInput in) throws IOException {
        super(in);
        // Wire layout shared with writeTo: id, found, optional catalog, optional schema, resource,
        // a column count with the names, then a key count with the names. For example, 2 columns
        // and 1 key give vint 2, two names, vint 1, one name.
        this.id      = in.readString();
        this.found   = in.readBoolean();
        this.catalog = in.readOptionalString();
        this.schema  = in.readOptionalString();
        this.resource  = in.readString();
        // The table name is not sent; it is rebuilt from the resource.
        this.table   = new TableMetadata(this.resource);
        int columnCount = in.readVInt();
        for (int i = 0; i< columnCount; i++) {
            table.addColumn(in.readString());
        }
        int singlePrimaryKeyCount = in.readVInt();
        for (int i = 0; i< singlePrimaryKeyCount; i++) {
            table.addPrimaryKey(in.readString());
        }
    }

    /**
     * Constructs a GetTableResponse.
     *
     * @param id The connection id.
     * @param found Whether the catalog, schema and table resources were found.
     * @param catalog The source catalog.
     * @param schema The source schema.
     * @param resource The source resource.
     * @param table The table description.
     */
    public GetTableResponse(final String id, final boolean found, final String catalog, final String schema, final String resource,
                            final @Nullable  TableMetadata table) {
        this.id      = id;
        this.found   = found;
        this.catalog = catalog;
        this.schema  = schema;
        this.resource  = resource;
        // A null table becomes an empty one named after the resource, so writeTo and toXContent
        // never meet null.
        if (table == null) {
            this.table = new TableMetadata(resource);
        } else {
            this.table = table;
        }
    }

    /**
     * Returns the connection id.
     *
     * @return the connection id.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns whether the catalog, schema and table resources were found.
     *
     * @return whether the catalog, schema and table resources were found.
     */
    public boolean isFound() {
        return found;
    }

    /**
     * Returns the source catalog.
     *
     * @return the source catalog.
     */
    public String getCatalog() {
        return catalog;
    }

    /**
     * Returns the source schema.
     *
     * @return the source schema.
     */
    public String getSchema() {
        return schema;
    }

    /**
     * Returns the source resource.
     *
     * @return the source resource.
     */
    public String getResource() {
        return resource;
    }

    /**
     * Returns the table attributes.
     *
     * @return the table attributes.
     */
    public TableMetadata getTable() {
        return table;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeString(id);
        out.writeBoolean(found);
        out.writeOptionalString(catalog);
        out.writeOptionalString(schema);
        out.writeString(resource);
        // Names come from sets, so each appears once, in the set's iteration order rather than the
        // source's.
        out.writeVInt(table.getColumns().size());
        for (String columnName : table.getColumns()) {
            out.writeString(columnName);
        }
        out.writeVInt(table.getPrimaryKeys().size());
        for (String key : table.getPrimaryKeys()) {
            out.writeString(key);
        }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // The JSON holds the id, the found flag, the columns and the keys. Catalog, schema and
        // resource are left out.
        builder.startObject()
               .field("_id",  id)
               .field("found", found);
        builder.startArray("columns");
        for (String columnName : table.getColumns()) {
            builder.startObject()
                   .field("name", columnName)
                   .endObject();
        }
        builder.endArray();
        builder.startArray("single_column_primary_keys");
        for (String key : table.getPrimaryKeys()) {
            builder.startObject()
                   .field("name", key)
                   .endObject();
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GetTableResponse o)) {
            return false;
        }

        return Objects.equals(getId(),      o.getId()) &&
               Objects.equals(getCatalog(), o.getCatalog()) &&
               Objects.equals(getSchema(),  o.getSchema()) &&
               Objects.equals(getResource(),  o.getResource()) &&
               Objects.equals(getTable(),   o.getTable());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getCatalog(), getSchema(), getResource(), getTable());
    }
}
