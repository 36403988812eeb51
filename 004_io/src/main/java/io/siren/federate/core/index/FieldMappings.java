/*
 * Builds, from field-mapping responses, a table of each field's type per index and keeps the list
 * of projected fields alongside it. Internal fields starting with an underscore and empty mappings
 * are dropped while merging responses. Computed projections are then added as entries holding
 * their script for every concrete index, and the constructor fails if such a name is already a
 * mapped field.
 */
package io.siren.federate.core.index;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.index.query.ComputedProjection;
import io.siren.federate.core.index.query.FieldDescriptor;
import io.siren.federate.core.index.query.FieldProjection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;

public class FieldMappings {

    private final Collection<FieldDescriptor> fields;
    /**
     * Keyed by full field name, then by index name; the value is the mapped type, or for a
     * computed projection its script.
     */
    private final Map<String, Map<String, String>> typesByField;

    @VisibleForTesting
    public FieldMappings(GetFieldMappingsResponse getFieldMappingsResponse) {
        this.typesByField = addMappings(new HashMap<>(), getFieldMappingsResponse);
        this.fields = typesByField.keySet()
                .stream()
                .map(FieldProjection::new)
                .collect(Collectors.toList());
    }

    public FieldMappings(final String[] concreteIndices, final Collection<FieldDescriptor> projectFields,
            final List<GetFieldMappingsResponse> getFieldMappingsResponses) {
        this.typesByField = collectMappings(getFieldMappingsResponses);
        this.fields = projectFields;
        // make sure the script object appears on every index mapping
        projectScriptFields(concreteIndices, projectFields, typesByField);
    }

    private void projectScriptFields(final String[] concreteIndices, Collection<FieldDescriptor> projectedFields,
            Map<String, Map<String, String>> fieldMappings) {
        for (FieldDescriptor project : projectedFields) {
            if (project instanceof ComputedProjection) {
                ComputedProjection scriptField = (ComputedProjection) project;
                Map<String, String> map = new HashMap<>(concreteIndices.length);
                for (final String index : concreteIndices) {
                    map.put(index, scriptField.getScript());
                }
                // A computed projection named like a real field, or like an earlier computed
                // projection, makes put return the old entry and the whole build fails naming the
                // indices involved.
                Map<String, String> prev = fieldMappings.put(scriptField.getName(), map);
                if (prev != null) {
                    throw new IllegalArgumentException(
                            String.format(
                                    "Unable to project script field '%s' as it clashes with a field of the same name in indices %s. Use an alias instead.",
                                    scriptField.getName(), prev.keySet()));
                }
            }
        }
    }

    private Map<String, Map<String, String>> collectMappings(List<GetFieldMappingsResponse> getFieldMappingsResponses) {
        Map<String, Map<String, String>> result = new HashMap<>();
        getFieldMappingsResponses.forEach(getFieldMappingsResponse -> addMappings(result, getFieldMappingsResponse));
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, String>> addMappings(Map<String, Map<String, String>> result, GetFieldMappingsResponse getFieldMappingsResponse) {
        getFieldMappingsResponse.mappings().forEach((indexName, types) -> {
            types.forEach((typeName, fields) -> {
                fields.forEach((fieldName, fieldMappingMetaData) -> {
                    String fullName = fieldMappingMetaData.fullName();
                    // ignore internal fields like _type and _id
                    if (fullName.startsWith("_") || fieldMappingMetaData.isNull()) {
                        return;
                    }
                    final Map<String, Object> source = fieldMappingMetaData.sourceAsMap();
                    assert source != null && !source.isEmpty() : "the call to isNull should ensure that the source exists and has something";
                    // The mapping source is keyed by the leaf name, so a field "user.address.city"
                    // is looked up as source.get("city").
                    final String[] pathElements = fullName.split("\\.");
                    Map<String, Object> mapping = (Map<String, Object>) source.get(pathElements[pathElements.length - 1]);
                    String type = (String) mapping.get("type");
                    // If several types in one index map the same field, the type seen last for
                    // that index wins.
                    result.computeIfAbsent(fullName, k -> new HashMap<>())
                            .put(indexName, type);
                });
            });
        });
        return result;
    }

    /**
     * Never returns null: an unknown field yields an empty map, so callers can iterate without
     * checking.
     */
    public Map<String, String> typesFor(String field) {
        Map<String, String> types = typesByField.get(field);
        if (types == null) {
            return Collections.emptyMap();
        }
        return types;
    }

    public Collection<FieldDescriptor> getFields() {
        return fields;
    }

}
