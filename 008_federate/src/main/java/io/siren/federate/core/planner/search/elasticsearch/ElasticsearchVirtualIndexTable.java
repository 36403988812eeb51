/*
 * Table variant chosen when the concrete indices are virtual indices. It behaves as
 * ElasticsearchTable and also keeps the datasources those indices resolve to, mapped from
 * datasource id to configuration type.
 */
package io.siren.federate.core.planner.search.elasticsearch;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.planner.join.FieldMetadataResolver;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ElasticsearchVirtualIndexTable extends ElasticsearchTable {

    private final Map<String, ConfigurationType> datasourceMetadata;

    public ElasticsearchVirtualIndexTable(ElasticsearchTypeFactory federateJavaTypeFactory, String[] concreteIndexes, long version, SearchLocks contextIds, Map<String, FieldMetadataResolver.FieldMetadata> fieldsMetadata, Map<String, ConfigurationType> datasourceMetadata, Collection<ProjectField> projects) {
        super(federateJavaTypeFactory, concreteIndexes, version, contextIds, fieldsMetadata, projects);
        this.datasourceMetadata = datasourceMetadata;
    }

    /**
     * Read-only view of the datasource ids in the map given at construction.
     */
    public Set<String> getDatasourceNames() {
        return Collections.unmodifiableSet(datasourceMetadata.keySet());
    }

    public Set<ConfigurationType> getDatasourceTypes() {
        // Immutable copy of the distinct configuration types; several datasources of one type give
        // a single element.
        return Set.copyOf(datasourceMetadata.values());
    }

    @Override
    public String toString() {
        return "ElasticsearchVirtualIndexTable{" + Arrays.toString(getConcreteIndexes()) + "}";
    }
}
