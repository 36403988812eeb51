/*
 * Answers a resource metadata request. It echoes the datasource id, catalog, schema and resource
 * that were asked for, says whether the datasource was found, and carries the resource's metadata
 * when there is any. The fields go over the wire in a fixed order. toXContent writes them as one
 * JSON object in which the columns and the primary key appear only when metadata is present.
 */
package io.siren.federate.connector.action.metadata;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The metadata of a datasource resource, or found=false when the datasource does not exist.
 */
public class ResourceMetadataResponse extends ActionResponse implements ToXContentObject {

    private final String id;
    private final boolean found;
    private final String catalog;
    private final String schema;
    private final String resource;
    private final ResourceMetadata metadata;

    /**
     * found and metadata are set independently, so a found response may still carry null metadata.
     */
    public ResourceMetadataResponse(final String id, final boolean found, @Nullable final String catalog,
                                    @Nullable final String schema, @Nullable final String resource,
                                    @Nullable final ResourceMetadata metadata) {
        this.id = id;
        this.found = found;
        this.catalog = catalog;
        this.schema = schema;
        this.resource = resource;
        this.metadata = metadata;
    }

    public ResourceMetadataResponse(final StreamInput in) throws IOException {
        super(in);
        this.id = in.readString();
        this.found = in.readBoolean();
        this.catalog = in.readOptionalString();
        this.schema = in.readOptionalString();
        this.resource = in.readOptionalString();
        // The nested metadata is read with the ResourceMetadata stream constructor only when its
        // presence flag is set.
        this.metadata = in.readOptionalWriteable(ResourceMetadata::new);
    }

    public boolean isFound() {
        return found;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        // Written in the same order the stream constructor reads.
        out.writeString(id);
        out.writeBoolean(found);
        out.writeOptionalString(catalog);
        out.writeOptionalString(schema);
        out.writeOptionalString(resource);
        out.writeOptionalWriteable(metadata);
    }

    /**
     * {"_id", "found", "catalog", "schema", "resource", "columns": [...], "primary_key"}; the
     * columns and the key are left out when there is no metadata.
     */
    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
        builder.startObject().field("_id", id).field("found", found);
        // A null catalog, schema or resource is still written, as a JSON null, unlike the metadata
        // fields below.
        builder.field("catalog", catalog).field("schema", schema).field("resource", resource);
        if (metadata != null) {
            builder.field("columns", metadata.getColumns());
            // When there is no key, the field is left out rather than written as null.
            if (metadata.getPrimaryKey() != null) {
                builder.field("primary_key", metadata.getPrimaryKey());
            }
        }
        return builder.endObject();
    }
}
