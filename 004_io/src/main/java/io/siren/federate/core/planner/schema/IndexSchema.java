package io.siren.federate.core.planner.schema;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import io.siren.federate.connector.metadata.VirtualIndexEntry;
import io.siren.federate.connector.metadata.VirtualIndicesMetadata;
import io.siren.federate.core.common.cache.context.ContextIdSet;
import io.siren.federate.core.index.FieldMappings;
import io.siren.federate.core.index.query.FieldDescriptor;
import io.siren.federate.core.planner.ElasticsearchContext;
import io.siren.federate.core.planner.PlanException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.schema.Function;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;

/**
 * This specialized schema represents a set of concrete indices.
 * It provides two operations:
 * <ul>
 *     <li>{@link #getDocTable()} to retrieve the Table that may be used to query field level data</li>
 *     <li>{@link #addFields(Collection)} to add the table and function retrieved with {@link #getDocTable()}, built with only the provided fields.</li>
 * </ul>
 * These two methods enable the two-phases model of first collecting the fields and then
 * generating the table with only these fields.
 */
public class IndexSchema extends AbstractSchema {
    /**
     * Name of the single table of this schema.
     */
    public static final String DOC_TYPE = "_doc";

    private final ElasticsearchContext context;
    private final ContextIdSet contextIds;
    private final long indicesVersion;
    private final String[] concreteIndices;
    /**
     * getTableMap builds a new map on each call. Guava's builder rejects duplicate keys, so a
     * second addFields call makes every later table lookup throw.
     */
    private final ImmutableMap.Builder<String, Table> tableBuilder;
    private final ImmutableMultimap.Builder<String, Function> functionBuilder;
    private final FieldMappings indexSchema;
    private final String schemaAlias;

    public IndexSchema(String schemaAlias, ElasticsearchContext context,
                       long indicesVersion,
                       String[] concreteIndices,
                       ContextIdSet contextIds,
                       FieldMappings indexSchema) {
        this.context = context;
        this.indicesVersion = indicesVersion;
        this.concreteIndices = concreteIndices;
        this.contextIds = contextIds;
        this.schemaAlias = schemaAlias;
        this.tableBuilder = ImmutableMap.builder();
        this.functionBuilder = ImmutableMultimap.builder();
        this.indexSchema = indexSchema;
    }

    /**
     * Returns null until addFields has been called, because the table map is empty before that.
     */
    public ElasticsearchTable getDocTable() {
        return (ElasticsearchTable) getTable(DOC_TYPE);
    }

    public String getSchemaAlias() {
        return schemaAlias;
    }

    /**
     * Generate a new table with only the provided fields and add it to the internal builder {@link #tableBuilder}.
     * See {@link #getTableMap()} for more details.
     * @param fields list of fields to add to this schema.
     */
    public void addFields(Collection<FieldDescriptor> fields) {
        // A field whose type differs between indices aborts planning. A field mapped in none of
        // the indices gets no type but is still passed on in fields.
        Map<String, String> fieldTypes = mergeFieldTypes(fields);

        TableFactory tableFactory = new TableFactory();
        ElasticsearchTable table = tableFactory.createTable(context,
                                                            concreteIndices,
                                                            indicesVersion,
                                                            contextIds,
                                                            fieldTypes,
                                                            fields);
        // DOC_TYPE is the only key used, so this schema never holds more than one table.
        this.tableBuilder.put(DOC_TYPE, table);
        // The same table is also exposed as a function under the same name.
        this.functionBuilder.put(DOC_TYPE, new DocTableFunction(table));
    }

    private Map<String, String> mergeFieldTypes(Collection<FieldDescriptor> fields) {
        Map<String, String> mergedFieldTypes = new HashMap<>();
        Set<String> typeSet = new HashSet<>();

        for (FieldDescriptor field : fields) {
            Map<String, String> types = indexSchema.typesFor(field.getName());

            // validate no types disagree
            typeSet.clear();
            typeSet.addAll(types.values());
            if (typeSet.size() > 1) {
                throw new PlanException("Field {} in indices {} should all be of "
                                        + "the same type: {}",
                                        field, types.keySet(), typeSet);
            }

            // The field is not mapped in any of the concrete indices, so no type is recorded for
            // it.
            if (typeSet.isEmpty()) {
                continue;
            }

            mergedFieldTypes.put(field.getName(), typeSet.iterator().next());
        }

        return Collections.unmodifiableMap(mergedFieldTypes);
    }

    /**
     * Calcite queries {@link #getTableMap} to retrieve the set of tables in this schema.
     * @return the tables added so far
     */
    @Override
    protected Map<String, Table> getTableMap() {
        return tableBuilder.build();
    }

    /**
     * Returns the functions added so far.
     * @return multimap of all functions (note a function can be overloaded)
     */
    @Override
    protected Multimap<String, Function> getFunctionMultimap() {
        return functionBuilder.build();
    }

    public ContextIdSet getContextIds() {
        return contextIds;
    }

    public long getIndicesVersion() {
        return indicesVersion;
    }

    private static class TableFactory {
        private ElasticsearchTable createTable(ElasticsearchContext context,
                                              String[] concreteIndices,
                                              long version,
                                              ContextIdSet contextIds,
                                              Map<String, String> fieldTypes,
                                              Collection<FieldDescriptor> fields) {
            // retrieve virtual index metadata in cluster state
            VirtualIndicesMetadata metadata = context.getClusterService().state().metadata().custom("siren.connector.indices");

            List<String> datasourceIds;
            if (metadata == null) {
                datasourceIds = Collections.emptyList();
            } else {
                datasourceIds = new ArrayList<>();
                collectDatasourceIds(metadata, concreteIndices, datasourceIds);
            }

            if (!datasourceIds.isEmpty() && concreteIndices.length > datasourceIds.size()) {
                throw new PlanException("It is invalid to use a mixture of physical and virtual indices: {}",
                                        fieldTypes.keySet());
            }

            // If any concrete index is found in the virtual index metadata, the whole table
            // becomes a VirtualIndexTable.
            if (datasourceIds.isEmpty()) {
                return new ElasticsearchTable(context, concreteIndices, version, contextIds, fieldTypes, fields);
            } else {
                return new VirtualIndexTable(context, concreteIndices, version, contextIds, fieldTypes, datasourceIds, fields);
            }
        }

        private void collectDatasourceIds(VirtualIndicesMetadata metadata, String[] indices, Collection<String> datasourceIds) {
            Map<String, VirtualIndexEntry> virtualIndices = metadata.getVirtualIndices();
            for (String index : indices) {
                // Indices without an entry add nothing. IDs are not deduplicated, so two indices
                // on the same datasource add it twice.
                if (virtualIndices.containsKey(index)) {
                    datasourceIds.add(virtualIndices.get(index).getDatasourceId());
                }
            }
        }
    }
}
