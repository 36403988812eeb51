/*
 * Locks a set of index patterns once, then lets callers register tables by alias. Each table
 * covers chosen mapping types and fields of those indices. A new alias fetches its field mappings
 * and becomes a PlainIndexTable, or a DatasourceIndexTable when any field mapping names a
 * datasource id. It is exposed both as a table and as a table macro under the same name. A
 * repeated alias only fetches the requested fields the table lacks and adds them to it.
 */
package io.siren.federate.core.planner.schema;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import io.siren.federate.core.planner.PlannerContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.calcite.schema.Function;
import org.apache.calcite.schema.Table;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.search.SearchShardTarget;

public class MultiIndexSchema extends LockedIndexSchema {

    /**
     * The same options the super constructor received, applied to every field mapping request made
     * here.
     */
    private final IndicesOptions indicesOptions2;

    /**
     * The builders stay open so tables can be added after construction, and each getter builds a
     * fresh immutable snapshot from them.
     */
    private final ImmutableMap.Builder<String, Table> tableBuilder;
    private final ImmutableMultimap.Builder<String, Function> functionBuilder;

    public MultiIndexSchema(PlannerContext context,
                            String preference,
                            IndicesOptions indicesOptions,
                            String... indexPatterns) {
        super(context, preference, indicesOptions, indexPatterns);
        this.indicesOptions2 = indicesOptions;
        this.tableBuilder = new ImmutableMap.Builder<>();
        this.functionBuilder = new ImmutableMultimap.Builder<>();
    }

    public void addTable(String tableAlias, String... typePatterns) {
        addTable(tableAlias, typePatterns, new String[]{"*"});
    }

    public void addTable(String tableAlias, String[] typePatterns, String[] fields) {
        // Building a snapshot is how an alias is looked up. Because the alias is checked first,
        // put never receives a duplicate key, which would make a later build fail.
        ImmutableMap<String, Table> tables = tableBuilder.build();
        if (!tables.containsKey(tableAlias)) {
            GetFieldMappingsResponse fieldMappings = fetchFieldMappings(indexNames, typePatterns, fields);
            TableFactory tableFactory = new TableFactory();
            // Every table receives this schema's indices version and contextIds map, taken under
            // the lock acquired in the super constructor.
            SearchTable table = tableFactory.createTable(context, indexNames, typePatterns, indicesVersion, contextIds, fieldMappings);
            tableBuilder.put(tableAlias, table);
            functionBuilder.put(tableAlias, new TableMacroAdapter(table));
        } else {
            PlainIndexTable table = (PlainIndexTable) tables.get(tableAlias);
            // only request mapping for fields not already loaded
            String[] newFields = Arrays.stream(fields).filter(field -> !table.hasField(field)).toArray(String[]::new);
            // Example: for a table holding fields a and b, a request for [b, c] fetches only c,
            // and a request for [a] sends no request at all.
            if (newFields.length > 0) {
                GetFieldMappingsResponse response = fetchFieldMappings(indexNames, typePatterns, newFields);
                table.addFieldMappings(response);
            }
        }
    }

    private GetFieldMappingsResponse fetchFieldMappings(String[] indexPatterns, String[] typePatterns, String[] fields) {
        GetFieldMappingsRequest request = new GetFieldMappingsRequest()
                .indices(indexPatterns)
                .types(typePatterns)
                .fields(fields)
                .indicesOptions(indicesOptions2);
        final GetFieldMappingsResponse response = context.client().admin().indices()
                .getFieldMappings(request)
                .actionGet();
        return response;
    }

    @Override
    protected Map<String, Table> getTableMap() {
        return tableBuilder.build();
    }

    @Override
    protected Multimap<String, Function> getFunctionMultimap() {
        return functionBuilder.build();
    }

    private static class TableFactory {
        private SearchTable createTable(PlannerContext context,
                                        String[] indexPatterns,
                                        String[] typePatterns,
                                        long version,
                                        Map<SearchShardTarget, Long> contextIds,
                                        GetFieldMappingsResponse fieldMappingsReponse) {
            // Works on a copy of the nested maps, so removing the datasource marker field below
            // leaves the response's own maps untouched.
            Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> mappings = copyMappings(fieldMappingsReponse.mappings());
            List<String> datasourceIds = collectDatasourceIds(mappings);
            if (datasourceIds.isEmpty()) {
                return new PlainIndexTable(context, indexPatterns, typePatterns, version, contextIds, mappings);
            } else {
                return new DatasourceIndexTable(context, indexPatterns, typePatterns, version, contextIds, mappings, datasourceIds);
            }
        }

        private Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> copyMappings(
                Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> mappings) {
            Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> clone = new HashMap<>();
            // The index and type levels are rebuilt as new HashMaps, while the
            // FieldMappingMetaData values themselves are shared, not cloned.
            for (String index : mappings.keySet()) {
                clone.put(index, new HashMap<>());
                for (String type : mappings.get(index).keySet()) {
                    clone.get(index).put(type, new HashMap<>());
                    clone.get(index).get(type).putAll(mappings.get(index).get(type));
                }
            }
            return clone;
        }

        private List<String> collectDatasourceIds(Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> mappings) {
            List<String> datasourceIds = new ArrayList<>();
            for (String index : mappings.keySet()) {
                for (String type : mappings.get(index).keySet()) {
                    for (String field : mappings.get(index).get(type).keySet()) {
                        // Entries reporting isNull are skipped before their full name and source
                        // are read.
                        if (!mappings.get(index).get(type).get(field).isNull()) {
                            String fullName = mappings.get(index).get(type).get(field).fullName();
                            Map<String, Object> source = mappings.get(index).get(type).get(field).sourceAsMap();
                            // An id is added once for each field that carries one, so the list can
                            // hold the same id several times.
                            findDatasourceId(fullName, source).ifPresent(datasourceId -> datasourceIds.add(datasourceId));
                        }
                    }
                    // The _siren_datasource field is removed from each type after its fields are
                    // scanned, so the table receives mappings without it.
                    mappings.get(index).get(type).remove("_siren_datasource");
                }
            }
            return datasourceIds;
        }

        private Optional<String> findDatasourceId(String path, Map<String, Object> source) {
            String[] pathElements = path.split("\\.");
            // The source is keyed by the last segment of the dotted full name. For example,
            // fullName a.b.c reads source.get("c") and then its datasource_id entry.
            source = (Map<String, Object>) source.get(pathElements[pathElements.length - 1]);
            // A missing segment entry and a missing datasource_id both yield an empty Optional.
            return Optional.ofNullable(source == null ? null : (String) source.get("datasource_id"));
        }
    }
}
