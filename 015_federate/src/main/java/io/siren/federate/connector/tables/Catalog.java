/*
 * Immutable snapshot of a named catalog's schemas, assembled through CatalogBuilder. The builder
 * keeps one SchemaBuilder per schema name. build converts each of them into a Schema and freezes
 * the map, so later builder changes do not reach a catalog that is already built.
 */
package io.siren.federate.connector.tables;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Catalog {
    private final String              name;
    private final Map<String, Schema> schemas;

    private Catalog(final CatalogBuilder builder) {
        name = builder.name;
        final HashMap<String, Schema> map = new HashMap<>();
        // Each construction builds fresh Schema instances, so one builder can produce several
        // independent catalogs.
        builder.schemaBuilders.forEach(
                (k, v) -> {
                    map.put(k, v.build());
        });
        schemas = Collections.unmodifiableMap(map);
    }

    public Collection<Schema> getSchemas() {
        return schemas.values();
    }

    public Schema getSchema(final String name) {
        // Returns null for an unknown name; hasSchema tells that case apart.
        return schemas.get(name);
    }

    public boolean hasSchema(final String name) {
        return schemas.containsKey(name);
    }

    public String getName() {
        return name;
    }

    public static CatalogBuilder builder(final String name) {
        return new CatalogBuilder(name);
    }

    public static class CatalogBuilder {
        private final String name;
        private final Map<String, Schema.SchemaBuilder> schemaBuilders;

        public CatalogBuilder(final String name) {
            this.name = name;
            this.schemaBuilders = new HashMap<>();
        }

        public Schema.SchemaBuilder schemaBuilder(final String name) {
            // Repeated calls with the same name return the same SchemaBuilder, so tables added
            // through any of those calls accumulate in one schema.
            return schemaBuilders.computeIfAbsent(name, Schema::builder);
        }

        public boolean hasSchema(final String name) {
            return schemaBuilders.containsKey(name);
        }

        public Schema.SchemaBuilder getSchemaBuilder(final String name) {
            return schemaBuilders.get(name);
        }

        public Catalog build() {
            return new Catalog(this);
        }
    }
}
