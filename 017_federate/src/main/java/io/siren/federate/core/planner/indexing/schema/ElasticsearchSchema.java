/*
 * A Calcite schema that exposes one table named _doc over a set of concrete indices, built from
 * the field metadata gathered for the fields a query uses. addTable merges each field's metadata
 * from all indices into one entry. TableFactory then picks a plain table when no index is a
 * connector virtual index, or a virtual index table when all of them are, and rejects a mix. The
 * table is registered both as a table and as a table function under the same name. Tables and
 * functions build up in builders, which are built again each time Calcite asks for the maps.
 */
package io.siren.federate.core.planner.indexing.schema;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.connector.metadata.ConnectorIndicesMetadata;
import io.siren.federate.connector.metadata.RemoteIndex;
import io.siren.federate.core.action.search.lock.SearchContextIds;
import io.siren.federate.core.index.query.FieldName;
import io.siren.federate.core.planner.EsContext;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.plan.IndexSchema;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.schema.Function;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;

public class ElasticsearchSchema extends AbstractSchema {
    public static final String DOC_TABLE_NAME = "_doc";

    private final EsContext context;
    private final EsJavaTypeFactory typeFactory;
    private final SearchContextIds contextIds;
    private final long indicesVersion;
    private final String[] concreteIndices;

    private final String schemaAlias;
    /**
     * Filled by addTable and built on every getTableMap call; because ImmutableMap's builder
     * rejects duplicate keys on build, calling addTable twice makes the table map fail to build.
     */
    private final ImmutableMap.Builder<String, Table> tableBuilder;
    private final ImmutableMultimap.Builder<String, Function> functionBuilder;
    private final IndexSchema indexSchema;

    public ElasticsearchSchema(String schemaAlias, EsContext context, EsJavaTypeFactory federateJavaTypeFactory,
                               long indicesVersion, String[] concreteIndices, SearchContextIds contextIds,
                               IndexSchema indexSchema) {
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
     * Returns null before addTable has run, since no _doc entry exists then.
     */
    public ElasticsearchTable getDocTable() {
        return (ElasticsearchTable) getTable(DOC_TABLE_NAME);
    }

    public String getSchemaAlias() {
        return schemaAlias;
    }

    public void addTable(Collection<FieldName> fields) {
        Map<String, IndexSchema.FieldMetadata> fieldMetadata = mergeFieldMetadata(fields);
        TableFactory tableFactory = new TableFactory();
        ElasticsearchTable table = tableFactory.create(context, typeFactory, concreteIndices, indicesVersion,
                contextIds, fieldMetadata, fields);
        tableBuilder.put(DOC_TABLE_NAME, table);
        // The same table is also exposed as a table function under the same _doc name, wrapped in
        // SearchRequestColumn.
        functionBuilder.put(DOC_TABLE_NAME, new SearchRequestColumn(table));
    }

    /**
     * For each field, gathers its metadata from every index and keeps the field only if the
     * distinct values collapse to one. For example, price typed long in indices a and b gives one
     * entry, while long in a and double in b throws PlannerException. A field with no metadata in
     * any index is left out, so it gets no column in the row type.
     */
    private Map<String, IndexSchema.FieldMetadata> mergeFieldMetadata(Collection<FieldName> fields) {
        Map<String, IndexSchema.FieldMetadata> mergedFieldTypes = new HashMap<>();
        Set<IndexSchema.FieldMetadata> metadataSet = new HashSet<>();
        for (FieldName field : fields) {
            Map<String, IndexSchema.FieldMetadata> metadata = indexSchema.getFieldMetadata(field.getName());
            // One set is reused across fields, so it must be cleared before each field's values
            // are added; distinctness follows FieldMetadata's equals.
            metadataSet.clear();
            metadataSet.addAll(metadata.values());
            if (metadataSet.size() > 1) {
                throw new PlannerException("Field {} in indices {} should all have the same metadata: {}", field,
                        metadata.keySet(), metadataSet);
            }
            if (!metadataSet.isEmpty()) {
                mergedFieldTypes.put(field.getName(), metadataSet.iterator().next());
            }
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

    public SearchContextIds getContextIds() {
        return contextIds;
    }

    public long getIndicesVersion() {
        return indicesVersion;
    }

    private static class TableFactory {

        private ElasticsearchTable create(EsContext context, EsJavaTypeFactory federateJavaTypeFactory,
                                          String[] concreteIndices, long version, SearchContextIds contextIds,
                                          Map<String, IndexSchema.FieldMetadata> fieldsMetadata,
                                          Collection<FieldName> fields) {
            // The custom entry can be absent from cluster state, in which case metadata is null
            // and getDatasourceMetadata returns an empty map, leading to a plain table.
            ConnectorIndicesMetadata metadata = (ConnectorIndicesMetadata) context.getClusterService().state()
                    .metadata().custom("siren.connector.indices");
            Map<String, ConfigurationType> datasourceMetadatas = getDatasourceMetadata(metadata, concreteIndices);
            // Once any index resolves to a datasource, every index must be a virtual index. For
            // example, physical index a plus virtual index v1 throws on a.
            if (!datasourceMetadatas.isEmpty()) {
                for (String index : concreteIndices) {
                    if (!metadata.getRemoteIndices().containsKey(index)) {
                        throw new PlannerException("It is invalid to use a mixture of physical and virtual indices: {}",
                                index);
                    }
                }
            }

            if (datasourceMetadatas.isEmpty()) {
                return new ElasticsearchTable(federateJavaTypeFactory, concreteIndices, version, contextIds,
                        fieldsMetadata, fields);
            } else {
                return new VirtualIndexTable(federateJavaTypeFactory, concreteIndices, version, contextIds,
                        fieldsMetadata, datasourceMetadatas, fields);
            }
        }

        private Map<String, ConfigurationType> getDatasourceMetadata(ConnectorIndicesMetadata metadata, String[] indices) {
            // With no connector metadata or no indices, there are no datasources and the table is
            // a physical one.
            if (metadata == null || indices.length == 0) {
                return Collections.emptyMap();
            }
            Map<String, ConfigurationType> datasourceMetadatas = new HashMap<>();
            Map<String, RemoteIndex> virtualIndices = metadata.getRemoteIndices();
            for (String index : indices) {
                if (virtualIndices.containsKey(index)) {
                    RemoteIndex virtualIndex = virtualIndices.get(index);
                    // Keyed by datasource name, so several virtual indices on the same datasource
                    // fold into one entry, and a later index's configuration overwrites an earlier
                    // one under that name.
                    datasourceMetadatas.put(virtualIndex.getDatasourceName(), virtualIndex.getConfiguration());
                }
            }
            return Collections.unmodifiableMap(datasourceMetadatas);
        }

    }
}
