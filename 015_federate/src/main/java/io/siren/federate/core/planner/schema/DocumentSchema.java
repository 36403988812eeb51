/*
 * Calcite schema over one set of concrete indices. After construction, registerFields must be
 * called before the schema is used: it merges each field's metadata across indices and builds one
 * table under "_doc", plus a SearchTableFunction under the same name. TableFactory reads the
 * connector metadata from cluster state to choose a plain IndexTable or a VirtualIndexTable.
 * Mixing virtual and physical indices is rejected.
 */
package io.siren.federate.core.planner.schema;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.connector.virtualindex.ConnectorIndicesMetadata;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.core.action.lock.context.ContextIds;
import io.siren.federate.core.index.IndexMetadataSchema;
import io.siren.federate.core.index.IndexMetadataSchema.FieldMetadata;
import io.siren.federate.core.index.query.Projection;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.elasticsearch.schema.FederateJavaTypeFactory;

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
 * Calcite schema over a set of concrete indices.
 *
 * Subclass of Calcite AbstractSchema, it contains a single {@link IndexTable} registered under {@link #DOC_TYPE}.
 */
public class DocumentSchema extends AbstractSchema {
    /**
     * Single key shared by the table map and the function multimap.
     */
    public static final String DOC_TYPE = "_doc";
    private final ContextIds contextIds;

    private final PlannerContext context;
    private final FederateJavaTypeFactory typeFactory;
    private final String[] concreteIndices;
    private final String schemaAlias;
    /**
     * Filled by registerFields and built on every getTableMap/getFunctionMultimap call.
     */
    private final ImmutableMap.Builder<String, Table> tableBuilder;
    private final ImmutableMultimap.Builder<String, Function> functionBuilder;
    private final IndexMetadataSchema indexSchema;
    private final long indicesVersion;

    public DocumentSchema(final String schemaAlias, final PlannerContext context, final FederateJavaTypeFactory federateJavaTypeFactory, final long indicesVersion,
                          final String[] concreteIndices, ContextIds contextIds, final IndexMetadataSchema indexSchema) {
        super();
        this.context = context;
        this.typeFactory = federateJavaTypeFactory;
        this.indicesVersion = indicesVersion;
        this.concreteIndices = concreteIndices;
        this.contextIds = contextIds;
        this.schemaAlias = schemaAlias;
        this.tableBuilder = ImmutableMap.builder();
        this.functionBuilder = ImmutableMultimap.builder();
        this.indexSchema = indexSchema;
    }

    /**
     * Returns null if registerFields has not run yet, since the table map is then empty.
     */
    public IndexTable getDocTable() {
        return (IndexTable) getTable(DOC_TYPE);
    }

    public String getSchemaAlias() {
        return schemaAlias;
    }

    /**
     * Call once only: a second call puts a duplicate "_doc" key, and ImmutableMap.Builder.build
     * then throws IllegalArgumentException.
     */
    public void registerFields(final Collection<Projection> fields) {
        final Map<String, FieldMetadata> fieldMetadata = mergeFieldMetadata(fields);
        final TableFactory tableFactory = new TableFactory();
        final IndexTable table = tableFactory.createTable(context, typeFactory, concreteIndices, indicesVersion, contextIds, fieldMetadata, fields);
        tableBuilder.put(DOC_TYPE, table);
        functionBuilder.put(DOC_TYPE, new SearchTableFunction(table));
    }

    /**
     * Keys the result by field name. Each field must have one distinct metadata value across all
     * indices that define it; fields with no metadata are left out of the map but still passed on
     * as projections.
     */
    private Map<String, FieldMetadata> mergeFieldMetadata(final Collection<Projection> fields) {
        final Map<String, FieldMetadata> mergedFieldTypes = new HashMap<>();
        final Set<FieldMetadata> metadataSet = new HashSet<>();
        metadata: for (Projection field : fields) {
            final Map<String, FieldMetadata> metadata = indexSchema.getFieldMetadata(field.getName());
            // The set is reused across fields and cleared each time; equal metadata from different
            // indices collapses into one element. For example, field "a" with equal metadata in
            // two indices gives size 1 and is kept, while differing metadata gives size 2 and
            // throws.
            metadataSet.clear();
            metadataSet.addAll(metadata.values());
            if (metadataSet.size() > 1) {
                throw new PlannerException("Field {} in indices {} should all have the same metadata: {}", field, metadata.keySet(), metadataSet);
            }
            if (metadataSet.isEmpty()) {
                // skip field as no metadata was found for it
                continue metadata;
            }
            mergedFieldTypes.put(field.getName(), metadataSet.iterator().next());
        }
        return Collections.unmodifiableMap(mergedFieldTypes);
    }

    @Override
    protected Map<String, Table> getTableMap() {
        // Building at every call returns a new immutable map each time from the same builder
        // contents.
        return this.tableBuilder.build();
    }

    @Override
    protected Multimap<String, Function> getFunctionMultimap() {
        return this.functionBuilder.build();
    }

    public ContextIds getContextIds() {
        return contextIds;
    }

    public long getIndicesVersion() {
        return indicesVersion;
    }

    private static class TableFactory {
        private IndexTable createTable(final PlannerContext context, final FederateJavaTypeFactory federateJavaTypeFactory,
                                       final String[] concreteIndices, long version, final ContextIds contextIds, final Map<String, FieldMetadata> fieldsMetadata,
                                       final Collection<Projection> fields) {
            // The custom metadata may be null; findDatasourceTypes then returns an empty map, so
            // the next line's dereference is skipped by short-circuiting.
            final ConnectorIndicesMetadata metadata = context.getClusterService().state().metadata().custom("siren.connector.indices");
            final Map<String, ConfigurationType> datasourceMetadatas = findDatasourceTypes(metadata, concreteIndices);
            // Non-empty datasource types mean at least one index is virtual, so every index must
            // be virtual. For example, indices [v1, p1] with only v1 virtual fail containsAll and
            // throw.
            if (!datasourceMetadatas.isEmpty() && !metadata.getVirtualIndices().keySet().containsAll(Arrays.asList(concreteIndices))) {
                throw new PlannerException("It is invalid to use a mixture of physical and virtual indices: {}", fieldsMetadata.keySet());
            }
            if (datasourceMetadatas.isEmpty()) {
                return new IndexTable(context, federateJavaTypeFactory, concreteIndices, version, contextIds, fieldsMetadata, fields);
            } else {
                return new VirtualIndexTable(context, federateJavaTypeFactory, concreteIndices, version, contextIds, fieldsMetadata,
                        datasourceMetadatas, fields);
            }
        }

        /**
         * Keyed by datasource name, so several virtual indices of one datasource give one entry,
         * and physical indices add nothing.
         */
        private Map<String, ConfigurationType> findDatasourceTypes(ConnectorIndicesMetadata metadata, final String[] indices) {
            if (metadata == null || indices.length == 0) {
                return Collections.emptyMap();
            }
            final Map<String, ConfigurationType> datasourceMetadatas = new HashMap<>();
            final Map<String, VirtualIndex> virtualIndices = metadata.getVirtualIndices();
            for (String index : indices) {
                if (virtualIndices.containsKey(index)) {
                    final VirtualIndex virtualIndex = virtualIndices.get(index);
                    datasourceMetadatas.put(virtualIndex.getDatasourceName(), virtualIndex.getDatasourceType());
                }
            }
            return Collections.unmodifiableMap(datasourceMetadatas);
        }
    }
}
