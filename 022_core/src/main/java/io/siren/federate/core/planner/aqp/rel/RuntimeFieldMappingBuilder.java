/*
 * Builds Elasticsearch runtime field definitions that point fields at data produced elsewhere in
 * the same job. Each definition is a map holding job_id, data_id and a type chosen from the
 * field's planner type, plus numeric_type for numbers. Object fields are completed by the
 * RuntimeFieldUpdater callback given at construction. Two entry points feed addRuntimeMapping: one
 * takes query project fields with a type lookup, the other takes PIT projected fields that carry
 * their own types. The static getters read a definition back, rejecting a missing or mistyped
 * property with MapperParsingException.
 */
package io.siren.federate.core.planner.aqp.rel;

import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.index.query.ProjectFieldBuilder;
import io.siren.federate.core.io.data.DataIdentifier;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.aqp.pit.PitContext;
import io.siren.federate.core.planner.aqp.schema.elastic.TypeFactory;
import io.siren.federate.core.planner.types.PlannerType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.elasticsearch.index.fielddata.IndexNumericFieldData;
import org.elasticsearch.index.mapper.MapperParsingException;

public final class RuntimeFieldMappingBuilder {
    private final RuntimeFieldUpdater updater;

    public RuntimeFieldMappingBuilder(RuntimeFieldUpdater updater) {
        this.updater = updater;
    }

    /**
     * Builds field mappings from given {@code projectFields} into {@code runtimeMappings}
     * Given {@code plannerTypes} is used to dynamically determine field data type
     */
    public Map<String, Object> buildRuntimeMappingsFromFields(
        List<ProjectField> projectFields,
        DataIdentifier inputDataId,
        String jobId,
        Function<String, RelDataType> plannerTypes,
        Map<String, Object> runtimeMappings
    ) {
        // Null or empty input returns the given map unchanged, which may itself be null.
        if (projectFields == null || projectFields.isEmpty()) {
            return runtimeMappings;
        }

        if (runtimeMappings == null) {
            runtimeMappings = new HashMap<>();
        }

        for (ProjectField projectField : projectFields) {
            final String fieldName;
            // A builder's alias, when present, replaces the field name, so both the type lookup
            // and the mapping key use the alias.
            if (projectField instanceof ProjectFieldBuilder projectedFieldBuilder) {
                fieldName = projectedFieldBuilder.getAlias().orElseGet(projectField::name);
            } else {
                fieldName = projectField.name();
            }

            var fieldRelDataType = plannerTypes.apply(fieldName);
            addRuntimeMapping(fieldName, fieldRelDataType, inputDataId, jobId, runtimeMappings);
        }

        return runtimeMappings;
    }

    public Map<String, Object> buildRuntimeMappingsFromProjectedFields(
        List<PitContext.ProjectedField> projectedFields,
        DataIdentifier inputDataId,
        String jobId,
        Map<String, Object> runtimeMappings
    ) {
        // An empty list returns the given map as is, possibly null; otherwise a missing map is
        // created first.
        if (!projectedFields.isEmpty() && runtimeMappings == null) {
            runtimeMappings = new HashMap<>();
        }

        for (PitContext.ProjectedField projectedField : projectedFields) {
            addRuntimeMapping(projectedField.getName(), projectedField.getType(), inputDataId, jobId, runtimeMappings);
        }

        return runtimeMappings;
    }

    private void addRuntimeMapping(
        String fieldName,
        RelDataType fieldRelDataType,
        DataIdentifier inputDataId,
        String jobId,
        Map<String, Object> runtimeMappings
    ) {
        Map<String, Object> rtFieldMap = new HashMap<>();
        rtFieldMap.put("job_id", jobId);
        rtFieldMap.put("data_id", inputDataId.getId());

        // Both FederateType and Calcite's JavaType expose the Java class; any other RelDataType
        // fails this cast with ClassCastException.
        Class<? extends PlannerType> plannerType = fieldRelDataType instanceof TypeFactory.FederateType
            ? ((TypeFactory.FederateType) fieldRelDataType).getJavaClass()
            : ((RelDataTypeFactoryImpl.JavaType) fieldRelDataType).getJavaClass();

        String rtFieldType;
        // A numeric field whose NumericType is floating point gets that constant's name as
        // numeric_type and the type "_siren_floating_point"; an integral one gets
        // "_siren_fixed_point".
        if (PlannerType.isNumeric(plannerType)) {
            IndexNumericFieldData.NumericType numericType = PlannerType.getNumericType(plannerType);
            rtFieldMap.put("numeric_type", numericType.name());
            rtFieldType = numericType.isFloatingPoint() ? "_siren_floating_point" : "_siren_fixed_point";

        } else if (plannerType == PlannerType.StringType.class || plannerType == PlannerType.KeywordType.class) {
            rtFieldType = "_siren_keyword";

        } else if (plannerType == PlannerType.IpType.class) {
            rtFieldType = "_siren_ip";

        } else if (plannerType == PlannerType.ObjectType.class) {
            rtFieldType = "federate_object";
            // The updater runs before "type" is set and already sees job_id and data_id in the
            // map.
            updater.update(fieldName, rtFieldMap);

        } else {
            // Only numeric, string, keyword, IP and object planner types are mapped; any other
            // type aborts planning.
            throw new PlannerException("Unable to find type for field " + fieldName);
        }

        rtFieldMap.put("type", rtFieldType);

        // putIfAbsent keeps the first definition for a name, so a later field with the same name
        // or alias is dropped without error.
        runtimeMappings.putIfAbsent(fieldName, rtFieldMap);
    }

    /**
     * Accepts any List without checking its element types; the cast to List<String> is unchecked.
     */
    public static List<String> getFields(String fieldName, Object runtimeField) {
        Object fieldsNode = getProperty("fields", fieldName, runtimeField);
        if (fieldsNode instanceof List) {
            return (List<String>) fieldsNode;
        }
        throw new MapperParsingException(fieldName + ".fields must be a string[]");
    }

    public static String getType(String fieldName, Object runtimeField) {
        Object ret = getProperty("type", fieldName, runtimeField);
        if (ret instanceof String) {
            return (String) ret;
        }
        throw new MapperParsingException(fieldName + ".type must be a string");
    }

    /**
     * A null definition raises NullPointerException naming the field, while a non-map definition
     * or a missing or null property raises MapperParsingException. For example,
     * {"type":"_siren_ip"} answers getType, but getFields fails with "No fields specified for
     * runtime field [f]".
     */
    private static Object getProperty(String property, String fieldName, Object runtimeField) {
        Objects.requireNonNull(runtimeField, "Runtime field definition of " + fieldName + " not found or empty");

        if (runtimeField instanceof Map) {
            Map<String, ?> propNode = (Map<String, ?>) runtimeField;
            Object ret = propNode.get(property);
            if (ret == null) {
                throw new MapperParsingException(String.format("No %s specified for runtime field [%s]", property, fieldName));
            }

            return ret;
        }

        throw new MapperParsingException(
            String.format("Expected map for runtime field [%s] definition but got a %s", fieldName, runtimeField.getClass().getName())
        );
    }

}
