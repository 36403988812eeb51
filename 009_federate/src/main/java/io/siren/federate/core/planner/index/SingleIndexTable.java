/*
 * Describes one index and one type whose field mappings are given up front. It does not
 * cross-check types as the multi-index table does. The row type prototype is built on the first
 * getRowType call and reused after that.
 */
package io.siren.federate.core.planner.index;

import com.google.common.base.Throwables;

import io.siren.federate.core.planner.EsServices;

import java.io.IOException;
import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeImpl;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rel.type.RelProtoDataType;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.search.SearchShardTarget;

public class SingleIndexTable extends IndexTable {
    private final Map<String, GetFieldMappingsResponse.FieldMappingMetaData> mappingMetaData;
    private RelProtoDataType rowType; // constructed on demand

    public SingleIndexTable(EsServices context,
                            String indexName,
                            String typeName,
                            long version,
                            Map<SearchShardTarget, Long> contextIds,
                            Map<String, GetFieldMappingsResponse.FieldMappingMetaData> mappingMetaData) {
        super(context, new String[]{indexName}, new String[]{typeName}, version, contextIds);
        this.mappingMetaData = mappingMetaData;
    }

    @Override
    public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
        // Built only on first request; later calls reuse the cached prototype with whatever
        // factory they pass.
        if (this.rowType == null) {
            try {
                this.rowType = mergeFieldMappings(mappingMetaData);
            } catch (IOException e) {
                // Rethrows the IOException unchecked, so callers of getRowType see a runtime
                // exception.
                throw Throwables.propagate(e);
            }
        }
        return this.rowType.apply(relDataTypeFactory);
    }

    /**
     * Adds the three system columns first. It then adds one column per map entry, in map iteration
     * order, named by the field's full name. A field without source becomes ANY. Others go through
     * resolveFieldType, so a keyword mapping, for example, becomes VARCHAR.
     */
    private RelProtoDataType mergeFieldMappings(Map<String, GetFieldMappingsResponse.FieldMappingMetaData> mappingMetaData) throws IOException {
        RelDataTypeFactory typeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);
        final RelDataTypeFactory.FieldInfoBuilder fieldInfo = typeFactory.builder();
        addSystemFields(fieldInfo);


        for (String field : mappingMetaData.keySet()) {
            GetFieldMappingsResponse.FieldMappingMetaData fieldMappingMetaData = mappingMetaData.get(field);
            String fullName = fieldMappingMetaData.fullName();
            Map<String, Object> sourceMap = fieldMappingMetaData.sourceAsMap();
            FieldType typeMappingProperty;
            if (sourceMap == null || sourceMap.isEmpty()) {
                // no mapping
                typeMappingProperty = new FieldType(null, SqlTypeName.ANY);
            } else {
                typeMappingProperty = resolveFieldType(fullName, sourceMap);
            }
            fieldInfo.add(fullName, typeFactory.createSqlType(typeMappingProperty.getSqlType()));
        }

        return RelDataTypeImpl.proto(fieldInfo.build());
    }
}
