/*
 * Immutable set of catalogs keyed by name. CatalogsBuilder holds one CatalogBuilder per name and
 * builds them all when build is called. The public no-argument constructor gives an empty,
 * unmodifiable set of catalogs.
 */
package io.siren.federate.connector.tables;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Catalogs {
    private final Map<String, Catalog> catalogs;

    public Catalogs() {
        catalogs = Collections.emptyMap();
    }

    private Catalogs(final CatalogsBuilder builder) {
        final Map<String, Catalog> map = new HashMap<>();
        // Each catalog builder is built at this point, so schemas and tables added before build
        // are captured and later additions are not.
        builder.catalogBuilders.forEach(
            (k, v) -> {
                map.put(k, v.build());
            }
        );
        catalogs = Collections.unmodifiableMap(map);
    }

    public Collection<Catalog> getCatalogs() {
        return catalogs.values();
    }

    public Catalog getCatalog(final String name) {
        // Returns null when no catalog has that name.
        return catalogs.get(name);
    }

    public boolean hasCatalog(final String name) {
        return catalogs.containsKey(name);
    }

    public static CatalogsBuilder builder() {
        return new CatalogsBuilder();
    }

    public static class CatalogsBuilder {
        private final Map<String, Catalog.CatalogBuilder> catalogBuilders;

        private CatalogsBuilder() {
            this.catalogBuilders = new HashMap<>();
        }

        public Catalog.CatalogBuilder catalogBuilder(final String name) {
            // A new builder is created on every call but is stored only when the name is absent.
            // The stored builder is returned, so a second call for the same name yields the first
            // builder and drops the new one.
            final Catalog.CatalogBuilder catalogBuilder = Catalog.builder(name);
            catalogBuilders.putIfAbsent(name, catalogBuilder);
            return catalogBuilders.get(name);
        }

        public boolean hasCatalog(final String name) {
            return catalogBuilders.containsKey(name);
        }

        public Catalog.CatalogBuilder getCatalogBuilder(final String name) {
            return catalogBuilders.get(name);
        }

        public Catalogs build() {
            return new Catalogs(this);
        }
    }
}
