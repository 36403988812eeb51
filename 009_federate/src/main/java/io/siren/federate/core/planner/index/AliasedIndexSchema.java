/*
 * Builds a Calcite schema over a fixed set of index patterns in which the caller names each table.
 * addTable and addTableFields fetch field mappings from the cluster and build a table under the
 * given alias. They register three functions for it: search, scan and sample. Calling again with
 * an alias that already exists only fetches the fields the table lacks and adds them. Tables use
 * the version and context ids that the base constructor collected under the search lock.
 * getTableMap and getFunctionMultimap return a fresh immutable snapshot of everything added so
 * far.
 */
package io.siren.federate.core.planner.index;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import io.siren.federate.core.planner.EsServices;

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
import org.elasticsearch.search.SearchShardTarget;

public class AliasedIndexSchema extends IndexSchema {

    private final String schemaAlias;
    /**
     * Accumulates tables keyed by alias. addTableFields builds it to test for an alias first,
     * which keeps a duplicate key out of the Guava builder, since build would then throw.
     */
    private final ImmutableMap.Builder<String, Table> tableBuilder;
    /**
     * Holds three functions per alias, search, scan and sample, all wrapping the same table.
     */
    private final ImmutableMultimap.Builder<String, Function> functionBuilder;

    public AliasedIndexSchema(EsServices context, String schemaAlias, String... indexPatterns) {
        super(context, indexPatterns);
        this.schemaAlias = schemaAlias;
        this.tableBuilder = ImmutableMap.builder();
        this.functionBuilder = ImmutableMultimap.builder();
    }

    /**
     * Adds a table over every field ("*") of the types matching typePatterns. An alias that is
     * already present is extended rather than replaced.
     */
    public void addTable(String tableAlias, String... typePatterns) {
        addTableFields( tableAlias, typePatterns, new String[]{"*"});
    }

    public void addTableFields(String tableAlias, String[] typePatterns, String[] fields) {
        // A snapshot is built only to look up the alias; the builder itself keeps accumulating.
        ImmutableMap<String, Table> tables = tableBuilder.build();
        if (!tables.containsKey(tableAlias)) {
            // Mappings come back for each index, type and field that matches the patterns. The
            // factory then chooses a plain or a datasource table from them.
            GetFieldMappingsResponse fieldMappings = fetchFieldMappings(indexPatterns, typePatterns, fields);
            MappingTableFactory tableFactory = new MappingTableFactory();
            IndexTable table = tableFactory.createTable(context,
                    indexPatterns,
                    typePatterns,
                    version,
                    contextIds,
                    fieldMappings);

            tableBuilder.put(tableAlias, table);
            functionBuilder.put(tableAlias, new SearchFunction(table));
            functionBuilder.put(tableAlias, new ScanFunction(table));
            functionBuilder.put(tableAlias, new SampleFunction(table));
        } else {
            // An existing alias is expected to hold a PlainIndexTable; if it holds anything else,
            // this cast throws ClassCastException.
            PlainIndexTable table = (PlainIndexTable) tables.get(tableAlias);
            // Only fields the table lacks are fetched. For example, fields {a, b} with a already
            // present fetch just b, and an empty result makes no request at all.
            String[] newFields = Arrays.stream(fields)
                    .filter(f -> !table.hasField(f))
                    .toArray(String[]::new);
            if (newFields.length > 0) {
                GetFieldMappingsResponse response = fetchFieldMappings(indexPatterns, typePatterns, newFields);
                table.addFieldMappings(response);
            }
        }
    }

    /**
     * Blocks in actionGet until the cluster answers, so a failed request surfaces here as an
     * exception.
     */
    private GetFieldMappingsResponse fetchFieldMappings(String[] indexPatterns, String[] typePatterns, String[] fields) {
        final GetFieldMappingsRequest request = new GetFieldMappingsRequest()
                .indices(indexPatterns)
                .types(typePatterns)
                .fields(fields);

        GetFieldMappingsResponse response = context.getClient().admin().indices()
                .getFieldMappings(request).actionGet();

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

    /**
     * Turns a field mappings response into an IndexTable. If any field mapping names a
     * datasource_id, the result is a DatasourceIndexTable; otherwise it is a PlainIndexTable.
     */
    private static class MappingTableFactory {
        private IndexTable createTable(EsServices context, String[] indexPatterns,
                                       String[] typePatterns, long version,
                                       Map<SearchShardTarget, Long> contextIds,
                                       GetFieldMappingsResponse fieldMappingsReponse) {
            // Works on a copy so that collectDatasourceIds can remove entries without touching the
            // response's own maps.
            Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> mappings =  copyMappings(fieldMappingsReponse.mappings());

            List<String> datasourceIds = collectDatasourceIds(mappings);
            if (datasourceIds.isEmpty()) {
                return new PlainIndexTable(context, indexPatterns, typePatterns, version, contextIds, mappings);
            } else {
                return new DatasourceIndexTable(context, indexPatterns, typePatterns, version, contextIds, mappings, datasourceIds);
            }
        }

        /**
         * Copies the index and type levels into new HashMaps; the FieldMappingMetaData values
         * themselves are shared with the original.
         */
        private Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> copyMappings(Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> mappings) {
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

        /**
         * Walks every index, type and field and adds one entry per field whose mapping source
         * carries a datasource_id, so duplicates are kept. It also removes the _siren_datasource
         * field from each type, so the table is built without it.
         */
        private List<String> collectDatasourceIds(Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> mappings) {
            List<String> datasourceIds = new ArrayList<>();
            for (String index : mappings.keySet()) {
                for (String type : mappings.get(index).keySet()) {
                    for (String field : mappings.get(index).get(type).keySet()) {
                        // Null-marked mappings have no source to read, so they are skipped.
                        if (!mappings.get(index).get(type).get(field).isNull()) {
                            String fullName = mappings.get(index).get(type).get(field).fullName();
                            Map<String, Object> source = mappings.get(index).get(type).get(field).sourceAsMap();

                            findDatasourceId(fullName, source).ifPresent(datasourceId -> datasourceIds.add(datasourceId));
                        }
                    }
                    // Removing after the loop over fields avoids changing the key set while it is
                    // being iterated, and lets that field's datasource_id be collected first.
                    mappings.get(index).get(type).remove("_siren_datasource");
                }
            }
            return datasourceIds;
        }

        /**
         * The mapping source is keyed by the leaf name of the field. For example, path "a.b.c"
         * splits to [a, b, c] and "c" is looked up; if that entry or its datasource_id is absent,
         * the result is empty.
         */
        private Optional<String> findDatasourceId(String path, Map<String, Object> source) {
            String[] pathElements = path.split("\\.");

            source = (Map<String, Object>) source.get(pathElements[pathElements.length - 1]);

            return Optional.ofNullable(source == null? null : (String) source.get("datasource_id"));
        }
    }
}
