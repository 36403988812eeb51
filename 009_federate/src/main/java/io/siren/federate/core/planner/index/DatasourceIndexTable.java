/*
 * Extends the plain index table with a list of datasource ids. The constructor stores the list as
 * passed in, and callers get it back through a read-only view. All mapping and row-type work stays
 * in the parent.
 */
package io.siren.federate.core.planner.index;

import io.siren.federate.core.planner.EsServices;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.search.SearchShardTarget;

/**
 * IndexTable that also contains a list of datasource ids
 */
public class DatasourceIndexTable extends PlainIndexTable {
    /**
     * Stored by reference, so later changes made through the caller's list show through the view
     * returned below.
     */
    private final List<String> datasourceIds;

    public DatasourceIndexTable(EsServices context, String[] indexPatterns, String[] typePatterns, long version, Map<SearchShardTarget, Long> contextIds, Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> mappings, List<String> datasourceIds) {
        super(context, indexPatterns, typePatterns, version, contextIds, mappings);
        this.datasourceIds = datasourceIds;
    }
    public List<String> getDatasourceIds() {
        return Collections.unmodifiableList(datasourceIds);
    }
}
