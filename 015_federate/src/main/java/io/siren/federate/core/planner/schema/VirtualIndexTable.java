/*
 * An IndexTable over a virtual index that also carries a map from datasource name to configuration
 * type; the row type, statistics and projections all come from IndexTable unchanged.
 */
package io.siren.federate.core.planner.schema;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.core.action.search.context.ContextIds;
import io.siren.federate.core.index.metadata.FieldMetadata;
import io.siren.federate.core.index.query.Projection;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.elasticsearch.schema.FederateJavaTypeFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** Table based on an Elasticsearch virtual index. */
public class VirtualIndexTable extends IndexTable {

    /**
     * Kept as the map passed in, keyed by datasource name.
     */
    private final Map<String, ConfigurationType> datasourceTypes;

    public VirtualIndexTable(PlannerContext context,
                             FederateJavaTypeFactory federateJavaTypeFactory,
                             String[] concreteIndexes,
                             long version,
                             ContextIds contextIds,
                             Map<String, FieldMetadata> fieldsMetadata,
                             Map<String, ConfigurationType> datasourceMetadata,
                             Collection<Projection> projects) {
        super(context, federateJavaTypeFactory, concreteIndexes, version, contextIds, fieldsMetadata, projects);
        datasourceTypes = datasourceMetadata;
    }

    public Set<String> getDatasourceNames() {
        // A read-only view, so it reflects later changes to the underlying map.
        return Collections.unmodifiableSet(datasourceTypes.keySet());
    }

    public Set<ConfigurationType> getDatasourceTypes() {
        // A snapshot in which duplicate types collapse into one; Set.copyOf throws
        // NullPointerException if any value is null.
        return Set.copyOf(datasourceTypes.values());
    }

    @Override
    public String toString() {
        // A prefix distinct from IndexTable's so virtual tables can be told apart in printed
        // plans.
        return "ElasticsearchVirtualIndexTable{" + Arrays.toString(getConcreteIndexes()) + '}';
    }
}
