/*
 * Holds one virtual index configuration in final fields and converts it between three forms. The
 * transport stream form uses the stream constructor and writeTo. The stored source map form uses
 * fromSource and toXContent, which share the field name constants. The third form is an index put
 * request together with its datasource, read by fromRequest. Both factories return a Builder, and
 * an instance exists only once build is called. In the stream form, id, datasource and resource
 * are plain strings, and the type, catalog, schema and key are optional.
 */
package io.siren.federate.connector.virtualindex;

import io.siren.federate.connector.action.index.put.IndexPutRequest;
import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.connector.datasource.DataSource2;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * The configuration of a virtual index: an Elasticsearch index name backed by a resource (a remote
 * index or a table) of a datasource. It is stored as a document of the indices index, whose source
 * is toXContent, and published in the cluster metadata.
 */
public final class VirtualIndex implements Writeable, ToXContentObject {

    /**
     * Source field names. fromSource reads them and toXContent writes them, so the stored document
     * and the parser agree.
     */
    public static final String DATASOURCE_FIELD = "datasource";
    public static final String DATASOURCE_TYPE_FIELD = "datasource_type";
    public static final String RESOURCE_FIELD = "resource";
    public static final String CATALOG_FIELD = "catalog";
    public static final String SCHEMA_FIELD = "schema";
    public static final String KEY_FIELD = "key";

    private final String id;
    private final String datasourceId;
    private final ConfigurationType configurationType;
    private final String resource;
    private final String catalog;
    private final String schema;
    private final String keyFieldName;

    /**
     * Copies the builder's current values. Both this constructor and the Builder constructor are
     * private, so instances come only from the factories or the stream.
     */
    private VirtualIndex(final Builder builder) {
        this.id = builder.id;
        this.datasourceId = builder.datasourceId;
        this.configurationType = builder.configurationType;
        this.resource = builder.resource;
        this.catalog = builder.catalog;
        this.schema = builder.schema;
        this.keyFieldName = builder.keyFieldName;
    }

    /**
     * The read order must match writeTo: id, datasource, the optional type id, resource, then the
     * optional catalog, schema and key. A missing type stays null and never goes through
     * ConfigurationType.find.
     */
    public VirtualIndex(final StreamInput in) throws IOException {
        this.id = in.readString();
        this.datasourceId = in.readString();
        final String type = in.readOptionalString();
        this.configurationType = type == null ? null : ConfigurationType.find(type);
        this.resource = in.readString();
        this.catalog = in.readOptionalString();
        this.schema = in.readOptionalString();
        this.keyFieldName = in.readOptionalString();
    }

    /**
     * Reads a stored configuration. The source must hold the datasource and resource as strings.
     */
    public static Builder fromSource(final String id, final Map<String, Object> source) {
        // Every field goes through readString. A non-string value throws an ElasticsearchException
        // that names both the field and the index. A missing field, even datasource or resource,
        // simply leaves the value null.
        final Builder builder = new Builder(id);
        builder.datasourceId = readString(id, source, DATASOURCE_FIELD);
        builder.resource = readString(id, source, RESOURCE_FIELD);
        final String type = readString(id, source, DATASOURCE_TYPE_FIELD);
        // Example: with datasource_type absent, configurationType stays null, and toXContent then
        // leaves the field out.
        builder.configurationType = type == null ? null : ConfigurationType.find(type);
        builder.catalog = readString(id, source, CATALOG_FIELD);
        builder.schema = readString(id, source, SCHEMA_FIELD);
        builder.keyFieldName = readString(id, source, KEY_FIELD);
        return builder;
    }

    /**
     * The configuration put by a request, on the given datasource.
     */
    public static Builder fromRequest(final IndexPutRequest request, final DataSource2 datasource) {
        // The datasource id and type come from the datasource. The resource, catalog, schema and
        // key come from the request.
        final Builder builder = new Builder(request.getId());
        builder.datasourceId = datasource.getId();
        builder.configurationType = datasource.getType();
        builder.resource = request.getResource();
        builder.catalog = request.getCatalog();
        builder.schema = request.getSchema();
        builder.keyFieldName = request.getKey();
        return builder;
    }

    @Nullable
    private static String readString(final String id, final Map<String, Object> source, final String field) {
        final Object value = source.get(field);
        // Null counts as absent. Any other non-string value, such as the number 5 or a nested map,
        // is rejected, not converted.
        if (value != null && !(value instanceof String)) {
            throw new ElasticsearchException("The field [{}] of the virtual index [{}] must be a string.", field, id);
        }
        return (String) value;
    }

    /**
     * The name of the virtual index.
     */
    public String getId() {
        return id;
    }

    public String getDatasourceId() {
        return datasourceId;
    }

    /**
     * The configuration type of the datasource; null for a configuration stored without it.
     */
    @Nullable
    public ConfigurationType getConfigurationType() {
        return configurationType;
    }

    /**
     * The resource behind the virtual index, such as the index of the remote cluster.
     */
    public String getIndexName() {
        // Returns the resource field; the getter uses a different name than the stored field.
        return resource;
    }

    @Nullable
    public String getKeyFieldName() {
        return keyFieldName;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeString(id);
        out.writeString(datasourceId);
        // The type is streamed as its id, and the stream constructor maps it back through
        // ConfigurationType.find.
        out.writeOptionalString(configurationType == null ? null : configurationType.getId());
        out.writeString(resource);
        out.writeOptionalString(catalog);
        out.writeOptionalString(schema);
        out.writeOptionalString(keyFieldName);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
        // datasource and resource are always written, even when null. The optional fields are
        // written only when set. Example: with only datasource d and resource r, the output is
        // {"datasource":"d","resource":"r"}.
        builder.startObject();
        builder.field(DATASOURCE_FIELD, datasourceId);
        if (configurationType != null) {
            builder.field(DATASOURCE_TYPE_FIELD, configurationType.getId());
        }
        builder.field(RESOURCE_FIELD, resource);
        if (catalog != null) {
            builder.field(CATALOG_FIELD, catalog);
        }
        if (schema != null) {
            builder.field(SCHEMA_FIELD, schema);
        }
        if (keyFieldName != null) {
            builder.field(KEY_FIELD, keyFieldName);
        }
        return builder.endObject();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VirtualIndex)) {
            return false;
        }
        final VirtualIndex o = (VirtualIndex) other;
        // All seven fields are compared. configurationType is compared by reference, the rest with
        // Objects.equals.
        return Objects.equals(id, o.id)
                && Objects.equals(datasourceId, o.datasourceId)
                && configurationType == o.configurationType
                && Objects.equals(resource, o.resource)
                && Objects.equals(catalog, o.catalog)
                && Objects.equals(schema, o.schema)
                && Objects.equals(keyFieldName, o.keyFieldName);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, which keeps the two consistent.
        return Objects.hash(id, datasourceId, configurationType, resource, catalog, schema, keyFieldName);
    }

    /**
     * Mutable holder that the factories fill field by field. Only the id is fixed when it is
     * created.
     */
    public static final class Builder {
        private final String id;
        private String datasourceId;
        private ConfigurationType configurationType;
        private String resource;
        private String catalog;
        private String schema;
        private String keyFieldName;

        private Builder(final String id) {
            this.id = id;
        }

        public VirtualIndex build() {
            // Each call creates a new instance from the builder's current values.
            return new VirtualIndex(this);
        }
    }
}
