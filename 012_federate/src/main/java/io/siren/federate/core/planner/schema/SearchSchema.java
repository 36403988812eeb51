/*
 * Calcite schema for one index pattern or data source that exposes a single table and its
 * SearchTableFunction under the name "_doc". The constructor stores the concrete indices, merged
 * search context ids, version and per-index field types. populate then resolves each requested
 * field to one type and lets TableFactory pick the table class. Indices listed as virtual in the
 * cluster's connector metadata make the table a FederatedSourceInfo, which DataScanRule handles.
 * Otherwise the table is a plain ElasticsearchTable, which RemoteScanRule handles.
 */
package io.siren.federate.core.planner.schema;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import io.siren.federate.connector.index2.IndicesMetadata;
import io.siren.federate.connector.index2.VirtualIndex;
import io.siren.federate.core.engine.search.context.SearchContextIds;
import io.siren.federate.core.index.IndexFieldTypes;
import io.siren.federate.core.planner.PlannerContext;
import io.siren.federate.core.planner.PlannerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.schema.Function;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.cluster.service.ClusterService;

public class SearchSchema extends AbstractSchema {

    public final static String DOC_TYPE = "_doc";

    private final PlannerContext context;
    private final SearchContextIds contextIds;
    private final long indicesVersion;
    private final String[] concreteIndices;

    private final String schemaAlias;

    /**
     * The builders are filled by populate and built on each lookup, so populate must run before
     * the schema is queried.
     */
    private final ImmutableMap.Builder<String, Table> tableBuilder;

    private final ImmutableMultimap.Builder<String, Function> functionBuilder;
    private final IndexFieldTypes indexSchema;


    public SearchSchema(String schemaAlias, PlannerContext context, long indicesVersion, String[] concreteIndices,
                        SearchContextIds contextIds, IndexFieldTypes indexSchema) {
        this.context = context;
        this.indicesVersion = indicesVersion;
        this.concreteIndices = concreteIndices;
        this.contextIds = contextIds;
        this.schemaAlias = schemaAlias;

        this.tableBuilder = ImmutableMap.builder();
        this.functionBuilder = ImmutableMultimap.builder();
        this.indexSchema = indexSchema;
    }

    public String getSchemaAlias() {
        return schemaAlias;
    }

    /**
     * Call this only once. A second call puts "_doc" into the map builder twice, and Guava's
     * ImmutableMap builder throws on the duplicate key when built.
     */
    public void populate(String[] typePatterns, List<String> fields) {
        Map<String, String> fieldTypes = mergeFieldTypes(fields);
        TableFactory tableFactory = new TableFactory();
        ElasticsearchTable table = tableFactory
                .createTable(context, concreteIndices, typePatterns, indicesVersion, contextIds, fieldTypes);

        tableBuilder.put(DOC_TYPE, table);
        functionBuilder.put(DOC_TYPE, new SearchTableFunction(table));
    }

    /**
     * Get types of all given fields in all indices and check that for each field, a unique type
     * is found among the different indices.
     * If not, throws PlannerException.
     * @return the field type map.
     */
    private Map<String, String> mergeFieldTypes(List<String> fields) {
        final Map<String, String> mergedFieldTypes = new HashMap<>();
        Set<String> typeSet = new HashSet<>();
        for (String field : fields) {
            Map<String, String> types = indexSchema.getFieldTypes(field);
            // The set is reused and cleared for each field. Example: a field typed long in two
            // indices gives {long} and maps to long. A field typed long in one index and keyword
            // in another gives two types and throws. A field found in no index gives an empty set
            // and is left out of the map.
            typeSet.clear();
            typeSet.addAll(types.values());
            if (typeSet.size() > 1) {
                throw new PlannerException(
                        "Field {} in indices {} should all be of the same type: {}",
                        field, types.keySet(), typeSet);
            } else if (!typeSet.isEmpty()) {
                mergedFieldTypes.put(field, typeSet.iterator().next());
            }
        }
        return Collections.unmodifiableMap(mergedFieldTypes);
    }

    @Override
    protected Map<String, Table> getTableMap() {
        // Each call builds a new immutable map from the same builder, so the result reflects
        // whatever populate has added.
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

    public int getContextCount() {
        // Returns the number of search contexts merged from all concrete indices of this schema.
        return contextIds.count();
    }

    private static class TableFactory {
        private ElasticsearchTable createTable(PlannerContext context, String[] concreteIndices,
                                               String[] typePatterns, long version, SearchContextIds contextIds,
                                               Map<String, String> fieldTypes) {
            // An empty list means none of the concrete indices is a virtual index.
            List<String> datasourceIds = findDatasourceIds(context.getClusterService(), concreteIndices);

            if (datasourceIds.isEmpty()) {
                return new ElasticsearchTable(context, concreteIndices, typePatterns, version, contextIds, fieldTypes);
            } else {

                // One virtual index among the concrete indices is enough to make the whole table
                // federated.
                return new FederatedSourceInfo(context, concreteIndices, typePatterns, version, contextIds, fieldTypes,
                        datasourceIds);
            }
        }

        private Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> cloneMappings(
                Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> mappings) {
            Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> clone = new HashMap<>();
            for (String index : mappings.keySet()) {
                clone.put(index, new HashMap<>());
                for (String type : mappings.get(index).keySet()) {
                    clone.get(index).put(type, new HashMap<>());
                    clone.get(index).get(type).putAll(mappings.get(index).get(type));
                }
            }

            return clone;
        }

        private List<String> findDatasourceIds(ClusterService clusterService, String[] indices) {

            IndicesMetadata metadata = clusterService.state()
                    .metaData()
                    .custom("siren.connector.indices");

            // Without the connector's custom metadata, no index can be virtual.
            if (metadata == null) {
                return Collections.emptyList();
            }
            Map<String, VirtualIndex> virtualIndices = metadata.getVirtualIndices();

            List<String> datasourceIds = new ArrayList<>();
            for (String index : indices) {
                // Ids are added in index order and may repeat when several indices share a data
                // source.
                if (virtualIndices.containsKey(index)) {
                    datasourceIds.add(virtualIndices.get(index).getDatasourceId());
                }
            }
            return datasourceIds;
        }
    }
}
