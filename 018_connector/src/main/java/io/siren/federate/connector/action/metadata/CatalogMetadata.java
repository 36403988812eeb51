/*
 * Holds one catalog of a datasource and its schemas, keyed by schema name in insertion order. A
 * CatalogMetadataBuilder collects schema builders while the metadata is gathered. Its build()
 * turns each builder into a SchemaMetadata and wraps the result in an unmodifiable map, so the
 * finished catalog cannot gain or lose schemas.
 */
package io.siren.federate.connector.action.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A catalog of a datasource and its schemas.
 */
public class CatalogMetadata {

    private final String name;
    private final Map<String, SchemaMetadata> schemas;

    private CatalogMetadata(final String name, final Map<String, SchemaMetadata> schemas) {
        this.name = name;
        this.schemas = schemas;
    }

    public String getName() {
        return name;
    }

    public List<SchemaMetadata> getSchemas() {
        // Returns a new list on each call, in the order the schemas were first added.
        return new ArrayList<>(schemas.values());
    }

    public boolean hasSchema(final String name) {
        return schemas.containsKey(name);
    }

    public SchemaMetadata getSchema(final String name) {
        // Returns null when no schema has that name.
        return schemas.get(name);
    }

    public static class CatalogMetadataBuilder {
        private final String name;
        private final Map<String, SchemaMetadata.SchemaMetadataBuilder> schemas = new LinkedHashMap<>();

        CatalogMetadataBuilder(final String name) {
            this.name = name;
        }

        /**
         * Adds the schema unless it is already there, and returns its builder.
         */
        public SchemaMetadata.SchemaMetadataBuilder addSchema(final String name) {
            return getOrCreateSchema(name);
        }

        public SchemaMetadata.SchemaMetadataBuilder getOrCreateSchema(final String name) {
            // A second call with the same name returns the first builder, so additions made
            // through either call land in one schema.
            return schemas.computeIfAbsent(name, SchemaMetadata.SchemaMetadataBuilder::new);
        }

        public boolean hasSchema(final String name) {
            return schemas.containsKey(name);
        }

        /**
         * Package-private, because DatasourceMetadataBuilder.build calls it for each catalog.
         */
        CatalogMetadata build() {
            final Map<String, SchemaMetadata> built = new LinkedHashMap<>();
            schemas.forEach((schemaName, schema) -> built.put(schemaName, schema.build()));
            return new CatalogMetadata(name, Collections.unmodifiableMap(built));
        }
    }
}
