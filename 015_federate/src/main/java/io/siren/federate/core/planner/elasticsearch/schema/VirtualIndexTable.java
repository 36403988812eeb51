/*
 * IndexTable variant that IndexSchema's factory builds when every concrete index is a virtual
 * index. It adds a map from virtual index name to configuration type and exposes its keys and
 * distinct values. Row type and projections are inherited unchanged.
 */
package io.siren.federate.core.planner.elasticsearch.schema;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.core.action.execution.context.ContextIds;
import io.siren.federate.core.index.query.Projection;
import io.siren.federate.core.planner.plan.parser.FieldCapabilitiesResult.FieldMetadata;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class VirtualIndexTable extends IndexTable {

    /**
     * Keyed by virtual index name; kept as the map the caller passed in.
     */
    private final Map<String, ConfigurationType> datasourceMetadatas;

    public VirtualIndexTable(FederateJavaTypeFactory federateJavaTypeFactory,
                             String[] concreteIndexes,
                             long version,
                             ContextIds contextIds,
                             final Map<String, FieldMetadata> fieldsMetadata,
                             final Map<String, ConfigurationType> datasourceMetadata,
                             final Collection<Projection> projects) {
        super(federateJavaTypeFactory, concreteIndexes, version, contextIds, fieldsMetadata, projects);
        this.datasourceMetadatas = datasourceMetadata;
    }

    public Set<String> getDatasourceNames() {
        // Read-only view of the virtual index names.
        return Collections.unmodifiableSet(this.datasourceMetadatas.keySet());
    }

    public Set<ConfigurationType> getConfigurations() {
        // Set.copyOf removes duplicates, so two virtual indices with the same configuration yield
        // one element.
        return Set.copyOf(this.datasourceMetadatas.values());
    }

    @Override
    public String toString() {
        return "ElasticsearchVirtualIndexTable{" +
            Arrays.toString(getConcreteIndexes()) +
            "}";
    }
}
