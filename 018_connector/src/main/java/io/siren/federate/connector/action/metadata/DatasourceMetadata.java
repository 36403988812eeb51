/*
 * Keeps the catalogs of a datasource, keyed by name in insertion order. DatasourceMetadataBuilder
 * keeps one CatalogMetadataBuilder per name, and each of those holds schema builders. build()
 * works from the top level down, turning every level into its finished object and wrapping it in
 * an unmodifiable map.
 */
package io.siren.federate.connector.action.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The catalogs of a datasource, each with its schemas and their resources, in the order they were
 * added.
 */
public class DatasourceMetadata {

    private final Map<String, CatalogMetadata> catalogs;

    /**
     * An empty metadata, with no catalog.
     */
    public DatasourceMetadata() {
        // With this constructor, getCatalogs gives an empty list and getCatalog gives null for
        // every name.
        this(Collections.emptyMap());
    }

    private DatasourceMetadata(final Map<String, CatalogMetadata> catalogs) {
        this.catalogs = catalogs;
    }

    public static DatasourceMetadataBuilder builder() {
        return new DatasourceMetadataBuilder();
    }

    public List<CatalogMetadata> getCatalogs() {
        // Returns a new list on each call, so changing the list does not change the metadata.
        return new ArrayList<>(catalogs.values());
    }

    public boolean hasCatalog(final String name) {
        return catalogs.containsKey(name);
    }

    public CatalogMetadata getCatalog(final String name) {
        return catalogs.get(name);
    }

    public static class DatasourceMetadataBuilder {
        private final Map<String, CatalogMetadata.CatalogMetadataBuilder> catalogs = new LinkedHashMap<>();

        /**
         * Adds the catalog unless it is already there, and returns its builder.
         */
        public CatalogMetadata.CatalogMetadataBuilder addCatalog(final String name) {
            return getOrCreateCatalog(name);
        }

        public CatalogMetadata.CatalogMetadataBuilder getOrCreateCatalog(final String name) {
            // Repeated names share one builder, so a catalog added several times appears once in
            // the result.
            return catalogs.computeIfAbsent(name, CatalogMetadata.CatalogMetadataBuilder::new);
        }

        public boolean hasCatalog(final String name) {
            return catalogs.containsKey(name);
        }

        public DatasourceMetadata build() {
            final Map<String, CatalogMetadata> built = new LinkedHashMap<>();
            // Each catalog builder is built here, which in turn builds its schemas. The result
            // holds a new map, so catalogs added to this builder later do not appear in it.
            catalogs.forEach((name, catalog) -> built.put(name, catalog.build()));
            return new DatasourceMetadata(Collections.unmodifiableMap(built));
        }
    }
}
