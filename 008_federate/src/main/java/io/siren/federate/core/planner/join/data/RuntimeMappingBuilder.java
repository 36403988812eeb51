/*
 * Builds runtime field definitions for the projected fields of a join query and reads properties
 * back out of such definitions. buildRuntimeMappings looks up each projected field's planner type
 * through the supplied function and maps it to a runtime field type. It then stores a definition
 * holding the job id, the serialized input data id and that type; object fields get further
 * entries from ObjectRuntimeFields. getFields and getType check and extract the fields and type
 * properties of one definition, and reject missing or wrongly typed values.
 */
package io.siren.federate.core.planner.join.data;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.elasticsearch.FieldType2;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTypeFactory;
import io.siren.federate.core.planner.physical.ObjectRuntimeFields;
import io.siren.federate.core.planner.plan.DeweyPath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.elasticsearch.index.fielddata.IndexNumericFieldData;
import org.elasticsearch.index.mapper.MapperParsingException;

public final class RuntimeMappingBuilder {
    private RuntimeMappingBuilder() {
    }

    public static Map<String, Object> buildRuntimeMappings(
            JoinQueryBuilder joinQueryBuilder,
            DataId inputDataId,
            String jobId,
            BiFunction<DeweyPath, String, RelDataType> plannerTypes,
            Map<String, Object> runtimeMappings
    ) {
        final List<ProjectField> projectFields = joinQueryBuilder.getProjectedFields();
        // When nothing is projected, the given map is returned as it is, even if it is null.
        if (projectFields == null || projectFields.isEmpty()) {
            return runtimeMappings;
        }

        for (ProjectField projectField : projectFields) {
            final String fieldName;
            if (projectField instanceof AliasedProjectField) {
                final var aliasedField = (AliasedProjectField) projectField;
                // An aliased field is keyed by its alias when one is present, and otherwise by its
                // name.
                fieldName = aliasedField.getAlias()
                        .orElseGet(projectField::getName);
            } else {
                fieldName = projectField.getName();
            }

            final var rtFieldMap = new HashMap<String, Object>();
            // Every definition, whatever its type, carries the job id and the input data id as a
            // bytes reference.
            rtFieldMap.put("job_id", jobId);
            rtFieldMap.put("data_id", inputDataId.toBytesReference());

            final DeweyPath path = joinQueryBuilder.getDeweyPath();
            // Every field is looked up with the same Dewey path, the one belonging to the join
            // query; only the field name varies.
            RelDataType fieldRelDataType = plannerTypes.apply(path, fieldName);
            // Elasticsearch types expose their class through ElasticsearchJavaType; any other type
            // is cast to Calcite's JavaType to read its class.
            final Class<? extends FieldType2> plannerType = (fieldRelDataType instanceof ElasticsearchTypeFactory.ElasticsearchJavaType)
                    ? ((ElasticsearchTypeFactory.ElasticsearchJavaType) fieldRelDataType).getJavaClass()
                    : ((RelDataTypeFactoryImpl.JavaType) fieldRelDataType).getJavaClass();

            final String rtFieldType;
            // Numeric types record their numeric type name and choose fixed or floating point. For
            // example, if getNumericType returns DOUBLE, numeric_type is DOUBLE and type is
            // _siren_floating_point, while LONG would give _siren_fixed_point.
            if(FieldType2.isNumeric(plannerType)) {
                final IndexNumericFieldData.NumericType numericType = FieldType2.getNumericType(plannerType);
                rtFieldMap.put("numeric_type", numericType.name());
                rtFieldType =  numericType.isFloatingPoint()
                        ? "_siren_floating_point"
                        : "_siren_fixed_point";
            } else if (plannerType == FieldType2.KeywordFieldType.class
                    || plannerType == FieldType2.BinaryType.class) {
                rtFieldType = "_siren_keyword";
            } else if (plannerType == FieldType2.IpType.class) {
                rtFieldType = "_siren_ip";
            } else if (plannerType == FieldType2.ObjectType.class) {
                rtFieldType = "federate_object";
                // ObjectRuntimeFields adds further entries to the same map and uses the same type
                // lookup to do so.
                ObjectRuntimeFields.populateRuntimeField(joinQueryBuilder, fieldName, rtFieldMap, plannerTypes);
            } else {
                // Any type outside the numeric, keyword, binary, IP and object cases makes the
                // whole build fail with a PlannerException.
                throw new PlannerException("Unable to find type for field " + fieldName);
            }

            rtFieldMap.put("type", rtFieldType);
            // Created on the first definition when the caller passed null.
            if (runtimeMappings == null) {
                runtimeMappings = new HashMap<>();
            }
            // If the name is already present, including from an earlier build into the same map,
            // the existing definition is kept and this one is dropped.
            runtimeMappings.putIfAbsent(fieldName, rtFieldMap);
        }
        return runtimeMappings;
    }

    public static List<String> getFields(String fieldName, Object runtimeField) {
        final Object fieldsNode = getProperty("fields", fieldName, runtimeField);
        if(fieldsNode instanceof List<?>) {
            // Only the List type is checked; its elements are cast to String without being
            // checked.
            return (List<String>) fieldsNode;
        } else {
            throw new MapperParsingException(fieldName  + ".fields must be a string[]");
        }
    }

    public static String getType(String fieldName, Object runtimeField) {
        final Object ret = getProperty("type", fieldName, runtimeField);
        if(ret instanceof String) {
            return (String) ret;
        } else {
            throw new MapperParsingException(fieldName  + ".type must be a string");
        }
    }

    private static Object getProperty(String property, String fieldName, Object runtimeField) {
        // A null definition throws NullPointerException with this message. A definition that is
        // not a map, or one missing the property, throws MapperParsingException.
        if(Objects.requireNonNull(runtimeField, "Runtime field definition of " + fieldName + " not found or empty")
                instanceof Map<?,?>) {
            final Map<String, Object> propNode = (Map<String, Object>) runtimeField;
            final Object ret = propNode.get(property);
            if(ret == null) {
                throw new MapperParsingException(
                        String.format(
                                "No %s specified for runtime field [%s]",
                                property, fieldName
                        ));
            }
            return ret;
        } else {
            throw new MapperParsingException(
                    String.format(
                            "Expected map for runtime field [%s] definition but got a %s",
                            fieldName,
                            runtimeField.getClass().getName()
                    ));
        }
    }
}
