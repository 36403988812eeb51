/*
 * Builds a Calcite schema that exposes a single table, under the "_doc" name, over a fixed set of
 * concrete indices. The caller constructs it with the field capabilities of those indices and then
 * calls addTable with the projected fields. addTable merges each field's per-index metadata into
 * one entry and has the nested factory pick a physical or virtual table from the connector
 * metadata in the cluster state. It then registers the table and a table function that wraps it.
 * Calcite reads both through getTableMap and getFunctionMultimap, which build from the accumulated
 * builders.
 */
package io.siren.federate.core.planner.elasticsearch.schema;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.connector.virtualindex.ConnectorIndicesMetadata;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.core.action.execution.context.ContextIds;
import io.siren.federate.core.index.query.Projection;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.plan.parser.FieldCapabilitiesResult;
import io.siren.federate.core.planner.plan.parser.FieldCapabilitiesResult.FieldMetadata;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.schema.Function;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.elasticsearch.cluster.ClusterState;

/**
 * Calcite schema over a set of concrete indices.
 */
public class IndexSchema extends AbstractSchema {

    // for now a single type is supported
    public static final String DOC_TYPE = "_doc";

    /**
     * Supplies the cluster service whose current state decides whether the indices are virtual.
     */
    private final PlannerContext context;

    private final FederateJavaTypeFactory federateJavaTypeFactory;

    /**
     * Passed unchanged to every table this schema creates, together with the version and concrete
     * indices.
     */
    private final ContextIds contextIds;
    private final long indicesVersion;
    private final String[] concreteIndices;

    /* type name to table */
    private final ImmutableMap.Builder<String, Table> tableBuilder;
    /**
     * Receives one TableFunction wrapping the same table registered in tableBuilder, under the
     * same "_doc" key.
     */
    private final ImmutableMultimap.Builder<String, Function> functionBuilder;

    /**
     * Chooses the table class; holds no state, so addTable creates a fresh instance on each call.
     */
    private static class TableFactory {

        /**
         * Creates an {@link IndexTable} or a {@link VirtualIndexTable}
         *
         * Decision is based on the metadata available on the datasource cluster state
         **/
        private IndexTable create(
            PlannerContext plannerContext,
            FederateJavaTypeFactory federateJavaTypeFactory,
            String[] concreteIndices, long indicesVersion,
            ContextIds contextIds,
            Map<String, FieldMetadata> fieldsMetadata,
            Collection<Projection> fields) {
            // Reads the cluster state at planning time, so the physical-or-virtual decision
            // reflects whatever connector metadata is current then.
            final ClusterState clusterState = plannerContext.getClusterService().state();
            // This custom metadata is null when no connector indices are registered;
            // getDatasourceMetadatas treats that as all-physical.
            final ConnectorIndicesMetadata indicesMetadata = clusterState.metadata().custom("siren.connector.indices");
            final Map<String, ConfigurationType> datasourceMetadatas = getDatasourceMetadatas(indicesMetadata, concreteIndices);

            // Either every index is virtual or none is. For example, three concrete indices of
            // which one is virtual give a map of size 1, which is below 3, so planning fails.
            if (!datasourceMetadatas.isEmpty() && datasourceMetadatas.size() < concreteIndices.length) {
                throw new PlannerException("It is invalid to use a mixture of physical and virtual indices: {}", fieldsMetadata.keySet());
            }

            if (datasourceMetadatas.isEmpty()) {
                return new IndexTable(federateJavaTypeFactory, concreteIndices, indicesVersion, contextIds, fieldsMetadata, fields);
            } else {
                return new VirtualIndexTable(federateJavaTypeFactory, concreteIndices, indicesVersion, contextIds, fieldsMetadata, datasourceMetadatas, fields);
            }
        }

        /**
         * Return the datasource metadatas defined by the given indices.
         *
         * The map is empty for physical indices.
         **/
        private Map<String, ConfigurationType> getDatasourceMetadatas(ConnectorIndicesMetadata indicesMetadata, String[] indices) {
            // An empty map here makes create build a plain IndexTable.
            if (indicesMetadata == null || indices.length == 0) {
                return Collections.emptyMap();
            }
            final Map<String, ConfigurationType> metadatas = new HashMap<>();
            final Map<String, VirtualIndex> virtualIndices = indicesMetadata.getVirtualIndices();

            // Indices absent from the virtual-index map are skipped, so a physical index adds
            // nothing and the size check in create can detect a mixture.
            for (final String index : indices) {
                if (virtualIndices.containsKey(index)) {
                    final VirtualIndex virtualIndex = virtualIndices.get(index);
                    metadatas.put(virtualIndex.getName(), virtualIndex.getConfigurationType());
                }
            }
            return Collections.unmodifiableMap(metadatas);
        }

    }

    /* Field metadata of the indices */
    private final FieldCapabilitiesResult indexSchema;
    /* The alias of this schema */
    private final String schemaAlias;

    /**
     * Only stores its inputs and starts empty builders; no table exists until addTable is called.
     */
    public IndexSchema(
        String schemaAlias,
        PlannerContext context,
        FederateJavaTypeFactory federateJavaTypeFactory,
        long indicesVersion,
        String[] concreteIndices,
        ContextIds contextIds,
        FieldCapabilitiesResult indexSchema) {

        this.context = context;
        this.federateJavaTypeFactory = federateJavaTypeFactory;
        this.indicesVersion = indicesVersion;
        this.concreteIndices = concreteIndices;
        this.contextIds = contextIds;
        this.schemaAlias = schemaAlias;

        this.tableBuilder = ImmutableMap.builder();
        this.functionBuilder = ImmutableMultimap.builder();
        this.indexSchema = indexSchema;
    }

    /**
     * Before addTable runs, the table map is empty, so this returns null.
     */
    public IndexTable getIndexTable() {
        return (IndexTable) getTable(DOC_TYPE);
    }

    public String getSchemaAlias() {
        return schemaAlias;
    }

    /**
     * Must be called at most once: a second call adds a second "_doc" entry, and ImmutableMap's
     * builder rejects duplicate keys when getTableMap builds it.
     */
    public void addTable(final Collection<Projection> fields) {
        final Map<String, FieldMetadata> fieldMetadata = mergeFieldMetadata(fields);
        TableFactory tableFactory = new TableFactory();
        IndexTable table = tableFactory.create(context, federateJavaTypeFactory, concreteIndices, indicesVersion, contextIds, fieldMetadata, fields);

        tableBuilder.put(DOC_TYPE, table);
        functionBuilder.put(DOC_TYPE, new TableFunction(table));
    }

    /** Return a merged mapping for all the given fields. **/
    private Map<String, FieldMetadata> mergeFieldMetadata(final Collection<Projection> fields) {
        final Map<String, FieldMetadata> mergedFieldTypes = new HashMap<>();
        final Set<FieldMetadata> metadataSet = new HashSet<>();

        for (final Projection field : fields) {
            // Returns the field's metadata keyed by index name.
            final Map<String, FieldMetadata> metadata = indexSchema.getFieldMetadata(field.getName());
            // The set is reused across fields, so it must be cleared before each field's values
            // are added.
            metadataSet.clear();
            metadataSet.addAll(metadata.values());

            // Distinctness follows FieldMetadata's equals. For example, "price" mapped as long in
            // one index and double in another yields two set entries and the planner throws.
            if (metadataSet.size() > 1) {
                throw new PlannerException("Field {} in indices {} should all have the same metadata: {}", field, metadata.keySet(), metadataSet);
            }

            // A field with no metadata in any index is silently dropped, so it gets no column in
            // the table's row type.
            if (!metadataSet.isEmpty()) {
                mergedFieldTypes.put(field.getName(), metadataSet.iterator().next());
            }
        }
        return Collections.unmodifiableMap(mergedFieldTypes);
    }

    @Override
    protected Map<String, Table> getTableMap() {
        // Builds a new immutable map from the builder on every call, so it reflects the last
        // addTable call.
        return tableBuilder.build();
    }

    @Override
    protected Multimap<String, Function> getFunctionMultimap() {
        return functionBuilder.build();
    }

    public ContextIds getContextIds() {
        return contextIds;
    }

    public long getIndicesVersion() {
        return indicesVersion;
    }
}
