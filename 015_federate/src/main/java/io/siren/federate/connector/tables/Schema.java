/*
 * Immutable named set of table names, created through SchemaBuilder. Its constructor is private,
 * so Schema.builder is the only way to obtain one.
 */
package io.siren.federate.connector.tables;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Schema {
    private final String      name;
    private final Set<String> tables;

    private Schema(final SchemaBuilder builder) {
        name   = builder.name;
        // Copying into a new set detaches the schema from its builder: tables added after build do
        // not appear here, and duplicate names collapse to one entry.
        tables = Collections.unmodifiableSet(new HashSet<>(builder.tables));
    }

    public String getName() {
        return name;
    }

    public Set<String> getTables() {
        return tables;
    }

    public static SchemaBuilder builder(final String name) {
        return new SchemaBuilder(name);
    }

    public static class SchemaBuilder {
        private final String      name;
        private final Set<String> tables;

        private SchemaBuilder(final String name) {
            this.name   = name;
            this.tables = new HashSet<>();
        }

        public SchemaBuilder addTable(final String resourceName) {
            this.tables.add(resourceName);
            return this;
        }

        public Schema build() {
            return new Schema(this);
        }
    }
}
