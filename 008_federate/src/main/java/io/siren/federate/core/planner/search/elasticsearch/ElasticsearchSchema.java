/*
 * Builds a Calcite schema over a set of concrete indices that exposes one table and one query
 * table function, both under the name DOC_TYPE. The caller runs registerTable with the projected
 * fields. That call merges each field's metadata across the indices and lets TableFactory choose a
 * plain or a virtual-index table from the cluster's connector metadata. It then puts the table,
 * and a QueryTableFunction wrapping it, into builders. Calcite reads them through getTableMap and
 * getFunctionMultimap, each of which builds a new immutable map from its builder on every call.
 * The version, index list and search locks given to the constructor reach the table unchanged.
 */
package io.siren.federate.core.planner.search.elasticsearch;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.connector.virtualindex.ClusterMetadata;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.nodes.FederateNodes;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.join.FieldMetadataResolver;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.schema.Function;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;

/**
 * Calcite schema exposing the "_doc" table and its query table function
 * for a set of concrete indices.
 *
 */
public class ElasticsearchSchema extends AbstractSchema {

    public static final String DOC_TYPE = "_doc";
    private final PlannerContext plannerContext;
    private final ElasticsearchTypeFactory typeFactory;
    private final SearchLocks searchLocks;
    private final long indicesVersion;
    private final String[] concreteIndices;
    private final String schemaAlias;
    /**
     * Filled by registerTable; a second registerTable call adds a duplicate DOC_TYPE key, and
     * Guava's ImmutableMap.Builder throws on duplicate keys at build time.
     */
    private final ImmutableMap.Builder<String, Table> tableBuilder;
    private final ImmutableMultimap.Builder<String, Function> functionBuilder;
    private final FieldMetadataResolver indexSchema;

    public ElasticsearchSchema(String schemaAlias, PlannerContext plugin, ElasticsearchTypeFactory federateJavaTypeFactory,
                               long indicesVersion, String[] concreteIndices, SearchLocks contextIds, FieldMetadataResolver schema) {
        this.plannerContext = plugin;
        this.typeFactory = federateJavaTypeFactory;
        this.indicesVersion = indicesVersion;
        this.concreteIndices = concreteIndices;
        this.searchLocks = contextIds;
        this.schemaAlias = schemaAlias;
        this.tableBuilder = ImmutableMap.builder();
        this.functionBuilder = ImmutableMultimap.builder();
        this.indexSchema = schema;
    }

    /**
     * Looks up the table registered under DOC_TYPE and casts it; before registerTable has run, the
     * table map is empty and the result is null.
     */
    public ElasticsearchTable getDocTable() {
        return (ElasticsearchTable) this.getTable(DOC_TYPE);
    }

    public String getSchemaAlias() {
        return schemaAlias;
    }

    /**
     * The row type of the table comes from the merged metadata, while the projections are passed
     * through as given.
     */
    public void registerTable(Collection<ProjectField> fields) {
        Map<String, FieldMetadataResolver.FieldMetadata> fieldMetadata = mergeFieldMetadata(fields);
        TableFactory tableFactory = new TableFactory();
        ElasticsearchTable table = tableFactory.createTable(plannerContext, typeFactory, concreteIndices, indicesVersion, searchLocks, fieldMetadata, fields);
        tableBuilder.put(DOC_TYPE, table);
        functionBuilder.put(DOC_TYPE, new QueryTableFunction(table));
    }

    private Map<String, FieldMetadataResolver.FieldMetadata> mergeFieldMetadata(Collection<ProjectField> fields) {
        //this will check that the field metadata in indices are the same and raise an error if not
        Map<String, FieldMetadataResolver.FieldMetadata> mergedFieldTypes = new HashMap<>();
        // Reused for every field and cleared first, so only one field's per-index metadata is
        // compared at a time.
        Set<FieldMetadataResolver.FieldMetadata> metadataSet = new HashSet<>();
        for(ProjectField field : fields) {
            Map<String, FieldMetadataResolver.FieldMetadata> metadata = indexSchema.getFieldMetadata(field.getName());
            metadataSet.clear();
            metadataSet.addAll(metadata.values());
            // Agreement is decided by set equality: if indices a and b report equal metadata for
            // field x, the set holds one element; if they differ, it holds two and planning fails.
            if (metadataSet.size() > 1) {
                throw new PlannerException("Field {} in indices {} should all have the same metadata: {}", field, metadata.keySet(), metadataSet);
            }
            // A field with metadata in no index is left out of the map, so it gets no column in
            // the table's row type.
            if (!metadataSet.isEmpty()) {
                mergedFieldTypes.put(field.getName(), metadataSet.iterator().next());
            }
        }
        return Collections.unmodifiableMap(mergedFieldTypes);
    }

    /**
     * Built fresh from the builder on each call; it stays empty until registerTable runs.
     */
    @Override
    protected Map<String, Table> getTableMap() {
        return tableBuilder.build();
    }

    @Override
    protected Multimap<String, Function> getFunctionMultimap() {
        return functionBuilder.build();
    }

    /**
     * The foreign index search locks that points to the Point In times of an index.
     */
    public SearchLocks getSearchLocks() {
        return searchLocks;
    }

    public long getIndicesVersion() {
        return indicesVersion;
    }

    /**
     * Chooses between a plain table and a virtual-index table for the concrete indices.
     */
    private static class TableFactory {
        private ElasticsearchTable createTable(PlannerContext plugin, ElasticsearchTypeFactory federateJavaTypeFactory,
                                               String[] concreteIndices, long indicesVersion,
                                               SearchLocks contextIds, Map<String, FieldMetadataResolver.FieldMetadata> fieldsMetadata, Collection<ProjectField> fields) {
            // Connector metadata comes from the current cluster state; when it is null,
            // resolveDatasources returns an empty map and the containsAll check below is never
            // reached.
            ClusterMetadata metadata = FederateNodes.getConnectorIndicesMetadata(plugin.getClusterService().state());
            Map<String, ConfigurationType> datasourceMetadatas = resolveDatasources(metadata, concreteIndices);
            // Virtual indices cannot be searched together with physical ones.
            if (!datasourceMetadatas.isEmpty() && !metadata.getVirtualIndices().keySet().containsAll(Arrays.asList(concreteIndices))) {
                throw new PlannerException("It is invalid to use a mixture of physical and virtual indices: {}", fieldsMetadata.keySet());
            }
            if (datasourceMetadatas.isEmpty()) {
                return new ElasticsearchTable(federateJavaTypeFactory, concreteIndices, indicesVersion, contextIds, fieldsMetadata, fields);
            } else {
                return new ElasticsearchVirtualIndexTable(federateJavaTypeFactory, concreteIndices, indicesVersion, contextIds, fieldsMetadata, datasourceMetadatas, fields);
            }

        }

        /**
         * Maps the datasource id to its configuration type for each concrete index that is a
         * virtual index. Indices that share a datasource collapse into one entry, and physical
         * indices add nothing.
         */
        private Map<String, ConfigurationType> resolveDatasources(ClusterMetadata metadata, String[] indices) {
            if (metadata == null || indices.length == 0) {
                return Collections.emptyMap();
            }
            Map<String, ConfigurationType> datasourceMetadatas = new HashMap<>();
            Map<String, VirtualIndex> virtualIndices = metadata.getVirtualIndices();
            for (String index : indices) {
                if (virtualIndices.containsKey(index)) {
                    VirtualIndex virtualIndex = virtualIndices.get(index);
                    datasourceMetadatas.put(virtualIndex.getDatasourceId(), virtualIndex.getConfigurationType());
                }
            }
            return Collections.unmodifiableMap(datasourceMetadatas);
        }
    }
}
