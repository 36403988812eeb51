/*
 * Holds a schema name with the resource names collected by its builder. build copies the builder's
 * list into an unmodifiable one, so the built object stays fixed even if the builder keeps adding.
 * The builder's constructor and build are package-private, so instances come only from code in
 * this package.
 */
package io.siren.federate.connector.action.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A schema of a datasource catalog and the names of its resources (tables, views or indices).
 */
public class SchemaMetadata {

    private final String name;
    private final List<String> resources;

    private SchemaMetadata(final String name, final List<String> resources) {
        this.name = name;
        this.resources = resources;
    }

    public String getName() {
        return name;
    }

    public List<String> getResources() {
        return resources;
    }

    public static class SchemaMetadataBuilder {
        private final String name;
        private final List<String> resources = new ArrayList<>();

        SchemaMetadataBuilder(final String name) {
            this.name = name;
        }

        public SchemaMetadataBuilder addResource(final String resource) {
            resources.add(resource);
            return this;
        }

        SchemaMetadata build() {
            return new SchemaMetadata(name, Collections.unmodifiableList(new ArrayList<>(resources)));
        }
    }
}
