package io.siren.federate.core.planner.elasticsearch;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.connector.virtualindex.ClusterMetadata;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.index.FieldMetadataMap;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.nodes.FederateNodes;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory;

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
 * <p>
 * This class is the tabular representation of one or more ES indices
 * that is exposed to Calcite.
 * </p>
 * It holds:
 * <ul>
 *     <li>alias, the dewey path string of the plan node</li>
 *     <li>list of concrete index names</li>
 *     <li>overall schema of the concrete indices</li>
 *     <li>registered projections</li>
 *     <li>composite version of the concrete indices</li>
 * </ul>
 */
public class IndexSchema extends AbstractSchema {
    /**
     * Name under which both the table and the table function are registered.
     */
    public static final String DOC_TYPE = "_doc";
    private final PlannerContext context;
    private final ElasticsearchTypeFactory typeFactory;
    private final SearchLocks locks;
    private final long indicesVersion;
    private final String[] concreteIndices;
    private final String schemaAlias;
    /**
     * Builders are rebuilt on every getTableMap and getFunctionMultimap call. Adding the same key
     * twice to the map builder makes build throw, so registerFields must run at most once.
     */
    private final ImmutableMap.Builder<String, Table> tableBuilder;
    private final ImmutableMultimap.Builder<String, Function> functionBuilder;
    private final FieldMetadataMap indexSchema;

    public IndexSchema(String schemaAlias, PlannerContext context, ElasticsearchTypeFactory federateJavaTypeFactory,
                       long indicesVersion, String[] concreteIndices,
                       SearchLocks contextIds, FieldMetadataMap indexSchema) {
        this.context = context;
        this.typeFactory = federateJavaTypeFactory;
        this.indicesVersion = indicesVersion;
        this.concreteIndices = concreteIndices;
        this.locks = contextIds;
        this.schemaAlias = schemaAlias;
        this.tableBuilder = ImmutableMap.builder();
        this.functionBuilder = ImmutableMultimap.builder();
        this.indexSchema = indexSchema;
    }

    /**
     * This is the virtual representation of the indices schema.
     * @return the table associated with these indices
     */
    public IndexTable getDocTable() {
        // Returns null until registerFields has been called, because no table is registered before
        // then.
        return (IndexTable) getTable(DOC_TYPE);
    }

    /**
     * Get the overall schema of the indices, as reported by ES.
     * @return the indices schema
     */
    public FieldMetadataMap getIndexSchema() {
        return indexSchema;
    }

    /**
     *
     * @return the alias used by calcite to refer to this schema
     */
    public String getSchemaAlias() {
        return schemaAlias;
    }

    /**
     * Add fields to project during data retrieval. Only projected columns are available for selection, filtering,
     * grouping and ordering.
     * @param fields fields to project
     */
    public void registerFields(Collection<ProjectField> fields) {
        // merge field metadata where possible
        Map<String, FieldMetadataMap.FieldMetadata> fieldMetadata = mergeFieldMetadata(fields);
        // Metadata is merged first, so a conflicting field throws before any table is built.
        TableFactory tableFactory = new TableFactory();
        IndexTable table = tableFactory.createTable(
            this.context,
            this.typeFactory,
            this.concreteIndices,
            this.indicesVersion,
            this.locks,
            fieldMetadata,
            fields
        );
        // A second registerFields call adds a duplicate key here, and every later getTableMap then
        // throws.
        tableBuilder.put(DOC_TYPE, table);
        // The function wraps the same table instance that is registered under DOC_TYPE.
        functionBuilder.put(DOC_TYPE, new SearchRequestTable(table));
    }

    /**
     * Merge the standard metadata from the indices. A field whose metadata differs across indices is rejected,
     * and a field without metadata is skipped.
     * @param fields the fields to project
     * @return the field metadata map
     */
    private Map<String, FieldMetadataMap.FieldMetadata> mergeFieldMetadata(Collection<ProjectField> fields) {
        Map<String, FieldMetadataMap.FieldMetadata> mergedFieldTypes = new HashMap<>();
        // One set is reused across fields and cleared for each field.
        Set<FieldMetadataMap.FieldMetadata> metadataSet = new HashSet<>();
        for (ProjectField field : fields) {
            Map<String, FieldMetadataMap.FieldMetadata> metadata = indexSchema.getMetadata(field.getName());
            metadataSet.clear();
            metadataSet.addAll(metadata.values());
            // Metadata is compared by equality, so indices with identical metadata collapse to one
            // entry. Example: a field in three indices where one differs gives a set of size 2 and
            // throws.
            if (metadataSet.size() > 1) {
                throw new PlannerException(
                    "Field {} in indices {} should all have the same metadata: {}",
                    field,
                    metadata.keySet(),
                    metadataSet
                );
            }
            // A field missing from every index gets no row-type column. It is still passed to the
            // table as a projection.
            if (metadataSet.isEmpty()) {
                continue;
            }
            // The set holds exactly one element here.
            mergedFieldTypes.put(field.getName(), metadataSet.iterator().next());
        }
        return Collections.unmodifiableMap(mergedFieldTypes);
    }


    @Override
    protected Map<String, Table> getTableMap() {
        return tableBuilder.build();
    }

    @Override
    protected Multimap<String, Function> getFunctionMultimap() {
        return functionBuilder.build();
    }

    /**
     * @return the merged search locks of the concrete indices
     */
    public SearchLocks getLocks() {
        return locks;
    }

    /**
     * Get the combined fingerprint of these indices.
     * @return a fingerprint of the indices
     */
    public long getIndicesVersion() {
        return indicesVersion;
    }

    private static class TableFactory {
        private IndexTable createTable(PlannerContext context, ElasticsearchTypeFactory federateJavaTypeFactory, String[] concreteIndices, long version,
                                       SearchLocks contextIds, Map<String, FieldMetadataMap.FieldMetadata> fieldsMetadata, Collection<ProjectField> fields
        ) {
            // Reads the current cluster state on every table creation.
            ClusterMetadata metadata = FederateNodes.getConnectorIndicesMetadata(context.getClusterService().state());
            Map<String, ConfigurationType> datasourceMetadatas = findDatasourceMetadata(metadata, concreteIndices);
            // Virtual indices cannot be searched together with physical ones.
            if (!datasourceMetadatas.isEmpty() && !metadata.getVirtualIndices().keySet().containsAll(Arrays.asList(concreteIndices))) {
                throw new PlannerException(
                    "It is invalid to use a mixture of physical and virtual indices: {}",
                    fieldsMetadata.keySet()
                );
            }
            // No virtual index among the concrete indices, or no connector metadata at all, gives
            // a plain IndexTable.
            if (datasourceMetadatas.isEmpty()) {
                return new IndexTable(context, federateJavaTypeFactory, concreteIndices, version, contextIds, fieldsMetadata, fields);
            }
            return new ElasticsearchVirtualIndexTable(
                context, federateJavaTypeFactory, concreteIndices, version, contextIds, fieldsMetadata, datasourceMetadatas, fields);
        }

        private Map<String, ConfigurationType> findDatasourceMetadata(ClusterMetadata metadata, String[] indices) {
            // Null metadata means the cluster state holds no connector metadata.
            if (metadata == null || indices.length == 0) {
                return Collections.emptyMap();
            }
            Map<String, ConfigurationType> datasourceMetadatas = new HashMap<>();
            Map<String, VirtualIndex> virtualIndices = metadata.getVirtualIndices();
            for (String index : indices) {
                if (virtualIndices.containsKey(index)) {
                    VirtualIndex virtualIndex = virtualIndices.get(index);
                    // Keyed by datasource name, so several virtual indices on one datasource count
                    // once. Physical indices add nothing.
                    datasourceMetadatas.put(virtualIndex.getDatasourceId(), virtualIndex.getConfigurationType());
                }
            }
            return Collections.unmodifiableMap(datasourceMetadatas);
        }
    }


}
