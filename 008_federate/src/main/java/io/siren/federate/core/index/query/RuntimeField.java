package io.siren.federate.core.index.query;

import java.util.Map;
import java.util.Objects;

/**
 * A runtime field defined in the runtime mappings of a search request: its name and its
 * definition, such as {"type": "keyword", "script": "..."}.
 */
public class RuntimeField {

    private final String name;
    private final Object mapping;

    public RuntimeField(String name, Object mapping) {
        this.name = name;
        this.mapping = mapping;
    }

    public String getName() {
        return name;
    }

    /**
     * The "type" of the definition, or null when the definition has none.
     */
    public String getType() {
        if (mapping instanceof Map<?, ?> definition) {
            Object type = definition.get("type");
            return type == null ? null : type.toString();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RuntimeField that = (RuntimeField) o;
        return name.equals(that.name) && Objects.equals(mapping, that.mapping);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, mapping);
    }
}
