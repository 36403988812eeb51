/*
 * An ElasticsearchTable for connector virtual indices that also holds the datasource
 * configurations found for them, keyed by datasource name.
 */
package io.siren.federate.core.planner.indexing.schema;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.core.action.search.lock.SearchContextIds;
import io.siren.federate.core.index.query.FieldName;
import io.siren.federate.core.planner.plan.IndexSchema;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A subclass of {@link ElasticsearchTable} which represents a virtual index pointing to datasources.
 */
public class VirtualIndexTable extends ElasticsearchTable {

    /**
     * Map of the configuration of each datasource which the table is pointing to, keyed by datasource name.
     */
    private final Map<String, ConfigurationType> datasourceMetadata;

    public VirtualIndexTable(EsJavaTypeFactory federateJavaTypeFactory, String[] concreteIndexes, long version,
                             SearchContextIds contextIds, Map<String, IndexSchema.FieldMetadata> fieldsMetadata,
                             Map<String, ConfigurationType> datasourceMetadata, Collection<FieldName> projects) {
        super(federateJavaTypeFactory, concreteIndexes, version, contextIds, fieldsMetadata, projects);
        // The map is kept as given, so a map from ElasticsearchSchema is already unmodifiable.
        this.datasourceMetadata = datasourceMetadata;
    }

    public Set<String> getDatasourceNames() {
        // A read-only view of the map's keys, not a copy.
        return Collections.unmodifiableSet(datasourceMetadata.keySet());
    }

    public Set<ConfigurationType> getDatasourceConfigurations() {
        // Set.copyOf removes duplicates, so two datasources with equal configurations yield one
        // element, and it throws if any configuration is null.
        return Set.copyOf(datasourceMetadata.values());
    }

    @Override
    public String toString() {
        return "ElasticsearchVirtualIndexTable{" + Arrays.toString(getConcreteIndexes()) + "}";
    }
}
