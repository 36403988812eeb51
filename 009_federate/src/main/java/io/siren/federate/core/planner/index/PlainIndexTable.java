/*
 * Builds one Calcite row type from field mappings gathered over many indices and types. The
 * constructor merges the mappings into a name-to-FieldType map, rejecting any field whose types
 * disagree. It then builds a row type prototype from the system columns plus the merged fields.
 * addMappings folds in another response and rebuilds the prototype, and getRowType applies the
 * current prototype to the caller's type factory.
 */
package io.siren.federate.core.planner.index;

import io.siren.federate.core.planner.EsServices;
import io.siren.federate.core.planner.PlannerException;

import java.util.HashMap;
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

public class PlainIndexTable extends IndexTable {
    private final Map<String, FieldType> fieldTypes;
    /**
     * Replaced by addMappings, so a row type obtained before that call lacks the new fields.
     */
    private RelProtoDataType rowType;

    public PlainIndexTable(EsServices context,
                           String[] indexPatterns,
                           String[] typePatterns,
                           long version,
                           Map<SearchShardTarget, Long> contextIds,
                           Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> mappings) {
        super(context, indexPatterns, typePatterns, version, contextIds);
        this.fieldTypes = mergeFieldMappings(mappings);
        this.rowType = buildRowType(fieldTypes);
    }

    @Override
    public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
        return rowType.apply(relDataTypeFactory);
    }

    /**
     * Walks index, then type, then field, and skips mappings that report isNull. A field with no
     * source becomes (null, ANY). The first sighting of a name is kept, and a later one must equal
     * it or a PlannerException stops planning. For example, long in both indices is kept once,
     * while long in one index and keyword in another throws.
     */
    private Map<String, FieldType> mergeFieldMappings(Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> fieldMappings) {
        Map<String, FieldType> mergedFieldTypes = new HashMap<>();

        for (String index : fieldMappings.keySet()) {
            for (String type : fieldMappings.get(index).keySet()) {
                for (String field : fieldMappings.get(index).get(type).keySet()) {
                    if (fieldMappings.get(index).get(type).get(field).isNull()) {
                        continue;
                    }
                    String fullName = fieldMappings.get(index).get(type).get(field).fullName();
                    Map<String, Object> source = fieldMappings.get(index).get(type).get(field).sourceAsMap();

                    FieldType typeMappingProperty;
                    if (source == null || source.isEmpty()) {
                        typeMappingProperty = new FieldType(null, SqlTypeName.ANY);
                    } else {
                        typeMappingProperty = resolveFieldType(fullName, source);
                    }

                    if (mergedFieldTypes.containsKey(fullName) && !mergedFieldTypes.get(fullName).equals(typeMappingProperty)) {
                        throw new PlannerException("Field + " + fullName + " in index " + index + " has incompatible types: " + mergedFieldTypes.get(fullName).getEsType() + " != " + typeMappingProperty.getEsType() + "");
                    }
                    mergedFieldTypes.putIfAbsent(fullName, typeMappingProperty);
                }
            }
        }

        return mergedFieldTypes;
    }

    /**
     * Builds with its own default type factory, so the result is a prototype that getRowType
     * re-creates in the caller's factory. Mapped fields follow HashMap iteration order after the
     * system columns.
     */
    private RelProtoDataType buildRowType(Map<String, FieldType> fieldTypes) {
        RelDataTypeFactory typeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);
        final RelDataTypeFactory.FieldInfoBuilder fieldInfo = typeFactory.builder();
        addSystemFields(fieldInfo);

        for (String field : fieldTypes.keySet()) {
            SqlTypeName sqlType = fieldTypes.get(field).getSqlType();
            fieldInfo.add(field, typeFactory.createSqlType(sqlType));
        }
        return RelDataTypeImpl.proto(fieldInfo.build());
    }

    /**
     * The response is merged on its own and then put with putAll, so a name already present is
     * overwritten without comparing it to its earlier type.
     */
    public void addMappings(GetFieldMappingsResponse getFieldMappingsResponse) {
        fieldTypes.putAll(mergeFieldMappings(getFieldMappingsResponse.mappings()));
        this.rowType = buildRowType(fieldTypes);
    }

    /**
     * Checks merged mapped names only; system columns are not in this map, so hasField("_doc_id")
     * is false.
     */
    public boolean hasField(String field) {
        return this.fieldTypes.containsKey(field);
    }
}
