package io.siren.federate.core.planner.aqp.fields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads the runtime mappings of the request. A runtime field of type federate_object groups the
 * runtime fields listed in its fields parameter, for example
 * {"obj": {"type": "federate_object", "fields": ["a", "b"]}}.
 */
public final class FederateObjectFields {

    public static final String TYPE = "federate_object";
    public static final String FIELDS_PARAMETER = "fields";

    private FederateObjectFields() {
    }

    /**
     * The type of the runtime field, or null when its mapping names none.
     */
    public static String typeOf(String fieldName, Object mapping) {
        if (mapping instanceof Map<?, ?> map && map.get("type") instanceof String type) {
            return type;
        }
        return null;
    }

    /**
     * The names of the fields grouped by a federate_object runtime field.
     *
     * @throws IllegalArgumentException when the mapping has no fields parameter
     */
    public static List<String> childNames(String fieldName, Object mapping) {
        Object fields = mapping instanceof Map<?, ?> map ? map.get(FIELDS_PARAMETER) : null;
        if (fields instanceof Collection<?> names) {
            List<String> childNames = new ArrayList<>(names.size());
            for (Object name : names) {
                childNames.add(String.valueOf(name));
            }
            return childNames;
        }
        if (fields instanceof String name) {
            return List.of(name);
        }
        throw new IllegalArgumentException(String.format("[%s] Runtime field [%s] is missing the %s parameter", TYPE, fieldName,
                FIELDS_PARAMETER));
    }
}
