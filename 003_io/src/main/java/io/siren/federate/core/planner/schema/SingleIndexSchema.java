/*
 * Locks a single index and turns each of its mapping types into an IndexTable keyed by type name.
 * Each table is also registered as a table macro under that name. Tables and functions are built
 * once in the constructor and returned as they are by the getters, so later mapping changes are
 * not picked up.
 */
package io.siren.federate.core.planner.schema;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import io.siren.federate.core.planner.PlannerContext;

import java.util.Map;

import org.apache.calcite.schema.Function;
import org.apache.calcite.schema.Table;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.support.IndicesOptions;

public class SingleIndexSchema extends LockedIndexSchema {

    private Map<String, Table> tables;
    private Multimap<String, Function> functionMultimap;

    public SingleIndexSchema(PlannerContext context,
                             String preference,
                             IndicesOptions indicesOptions,
                             String indexName) {
        // By this point the super constructor has locked the index and set indicesVersion and
        // contextIds, which createTables passes into each table.
        super(context, preference, indicesOptions, new String[]{indexName});
        this.tables = createTables();
        // Functions are derived from the finished table map, so both maps hold the same keys.
        this.functionMultimap = createFunctions(tables);
    }

    private Map<String, Table> createTables() {
        ImmutableMap.Builder<String, Table> builder = new ImmutableMap.Builder<>();
        Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> indexMapping =
                fetchIndexMappings();
        for (Map.Entry<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> entry : indexMapping.entrySet()) {
            builder.put(entry.getKey(), new IndexTable(context, indexNames[0], entry.getKey(), indicesVersion, contextIds, entry.getValue()));
        }
        return builder.build();
    }

    private Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> fetchIndexMappings() {
        // Asks for all types and all fields of the index, using the options given to the super
        // constructor.
        GetFieldMappingsRequest request = new GetFieldMappingsRequest()
                .indices(indexNames)
                .types("*")
                .fields("*")
                .indicesOptions(super.indicesOptions);
        final GetFieldMappingsResponse response = context.client().admin().indices()
                .getFieldMappings(request)
                .actionGet();
        // Only the entry for the one index name is kept. Its keys are mapping type names, and its
        // values map field names to their mappings.
        return response.mappings().get(indexNames[0]);
    }

    private Multimap<String, Function> createFunctions(Map<String, Table> tableMap) {
        ImmutableMultimap.Builder<String, Function> builder = new ImmutableMultimap.Builder<>();
        for (String type : tableMap.keySet()) {
            SearchTable table = (SearchTable) tableMap.get(type);
            builder.put(type, new TableMacroAdapter(table));
        }

        return builder.build();
    }

    @Override
    protected Map<String, Table> getTableMap() {
        return tables;
    }

    @Override
    protected Multimap<String, Function> getFunctionMultimap() {
        return functionMultimap;
    }
}
