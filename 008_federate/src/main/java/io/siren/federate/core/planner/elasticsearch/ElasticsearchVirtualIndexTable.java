/*
 * Index table over concrete indices that also records, for each datasource name, its
 * ConfigurationType. Names are exposed as a read-only view of the map's keys, and types as an
 * immutable copy of its values.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.index.FieldMetadataMap.FieldMetadata;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ElasticsearchVirtualIndexTable extends IndexTable {

  /**
   * Held as given, without copying, so both getters reflect the map passed in.
   */
  private final Map<String, ConfigurationType> datasourceTypes;

  public ElasticsearchVirtualIndexTable(
      PlannerContext context,
      ElasticsearchTypeFactory federateJavaTypeFactory,
      String[] concreteIndexes,
      long version,
      SearchLocks contextIds,
      Map<String, FieldMetadata> fieldsMetadata,
      Map<String, ConfigurationType> datasourceMetadata,
      Collection<ProjectField> projects) {
    super(context, federateJavaTypeFactory, concreteIndexes, version, contextIds, fieldsMetadata, projects);
    this.datasourceTypes = datasourceMetadata;
  }

  public Set<String> getDatasourceNames() {
    // The view is read-only but backed by the map, so later changes to the map show through.
    return Collections.unmodifiableSet(datasourceTypes.keySet());
  }

  public Set<ConfigurationType> getDatasourceTypeSet() {
    // Duplicate types collapse into one element, and the result is a snapshot taken at call time.
    return Set.copyOf(datasourceTypes.values());
  }

  @Override
  public String toString() {
    return "ElasticsearchVirtualIndexTable{" +
            Arrays.toString(getIndices()) +
            '}';
  }
}
