/*
 * Builds a Calcite schema over one named index, with one table per mapping type, each named after
 * its type and holding every field. The base constructor takes the search lock and the version
 * first. The tables are then built from those values and the field mappings. Finally, each table
 * gets search, scan and sample functions under its type name. Both maps are built once in the
 * constructor and never change afterwards.
 */
package io.siren.federate.core.planner.index;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import io.siren.federate.core.planner.EsServices;

import java.util.Map;

import org.apache.calcite.schema.Function;
import org.apache.calcite.schema.Table;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;

public class SingleIndexSchema extends IndexSchema {

    private Map<String, Table> tableMap;
    private Multimap<String, org.apache.calcite.schema.Function> functionMultimap;

    public SingleIndexSchema(EsServices context, String indexName) {
        super(context, new String[]{indexName});

        // Runs after the base constructor, so version and contextIds are already set for the
        // tables.
        tableMap = buildTableMap();

        // Depends on tableMap, so it must be built second.
        functionMultimap = buildFunctionMultimap(tableMap);
    }

    private Map<String, Table> buildTableMap() {
        final ImmutableMap.Builder<String, Table> builder = ImmutableMap.builder();

        // Maps each type name to its field mappings; for example, an index with types a and b
        // yields tables "a" and "b".
        Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> indexMapping = fetchIndexMappings();

        for (Map.Entry<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> entry : indexMapping.entrySet()) {
            builder.put(entry.getKey(), new SingleIndexTable(context, indexPatterns[0], entry.getKey(), version, contextIds, entry.getValue()));
        }

        return builder.build();
    }

    private Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> fetchIndexMappings() {
        final GetFieldMappingsRequest request = new GetFieldMappingsRequest()
                .indices(indexPatterns)
                .types("*")
                .fields("*");
        GetFieldMappingsResponse response = context.getClient().admin().indices()
                .getFieldMappings(request).actionGet();
        // The response is keyed by index name, so the lookup uses the name that was given to the
        // constructor.
        return response.mappings().get(indexPatterns[0]);
    }

    private Multimap<String, org.apache.calcite.schema.Function> buildFunctionMultimap(Map<String, Table> tableMap) {
        final ImmutableMultimap.Builder<String, Function> builder = ImmutableMultimap.builder();

        for (String type : tableMap.keySet()) {
            // buildTableMap stores SingleIndexTable values here, and this cast treats them as
            // IndexTable.
            IndexTable table = (IndexTable) tableMap.get(type);

            builder.put(type, new SearchFunction(table));
            builder.put(type, new ScanFunction(table));
            builder.put(type, new SampleFunction(table));
        }

        return builder.build();
    }

    @Override
    protected Map<String, Table> getTableMap() {
        return tableMap;
    }

    @Override
    protected Multimap<String, Function> getFunctionMultimap() {
        return functionMultimap;
    }

}
