/*
 * Merges one or more field_capabilities responses with each index's mapping and any runtime
 * mappings into a table keyed by field name, then index name, holding type, searchability,
 * aggregatability and runtime definition. Both constructors fill the table at once through
 * collectIndexMetadata. That method reads every field in a response, resolves its mapping and
 * runtime entry per index, and checks clashes against what earlier responses stored. Planner code
 * then reads the table through getFieldMetadata and getFieldNames, and can add entries later with
 * putMetadata.
 */
package io.siren.federate.core.planner.aqp.parser;

import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.planner.PlannerException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.arrow.util.VisibleForTesting;
import org.elasticsearch.action.fieldcaps.FieldCapabilities;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.cluster.metadata.IndexMetadata;

/**
 * Stores field_capabilities responses and index metadata to determine constraints on fields.
 * This class supports parsing multiple field_capabilities responses.
 */
public class FieldCapsRegistry {
    /**
     * Project fields are passed in by the main constructor. In the test constructor they are taken
     * from the field names instead, so they need not match the table's keys.
     */
    private final Collection<ProjectField> projectFields;
    /**
     * Field name to index name to metadata; the inner maps are returned live by getFieldMetadata.
     */
    private final Map<String, Map<String, FieldMetadata>> metadataByField;

    @VisibleForTesting
    public FieldCapsRegistry(FieldCapabilitiesResponse fieldCapabilitiesResponse, Map<String, IndexMetadata> metadata) {
        // Runtime mappings are null here, so only runtime sections found in index mappings count.
        this.metadataByField = collectIndexMetadata(new HashMap<>(), fieldCapabilitiesResponse, null, metadata);
        this.projectFields = metadataByField.keySet().stream().map(AliasedProjectField::new).collect(Collectors.toList());
    }

    public FieldCapsRegistry(Collection<ProjectField> projectFields, List<FieldCapabilitiesResponse> fieldCapabilitiesResponses, Map<String, IndexMetadata> metadata, Map<String, Object> runtimeMappings) {
        this.metadataByField = collectMetadata(fieldCapabilitiesResponses, runtimeMappings, metadata);
        this.projectFields = projectFields;
    }

    private Map<String, Map<String, FieldMetadata>> collectMetadata(List<FieldCapabilitiesResponse> fieldCapabilitiesResponses, Map<String, Object> runtimeMappings, Map<String, IndexMetadata> metadata) {
        Map<String, Map<String, FieldMetadata>> result = new HashMap<>();
        fieldCapabilitiesResponses.forEach(fieldCapabilitiesResponse -> collectIndexMetadata(result, fieldCapabilitiesResponse, runtimeMappings, metadata));
        return result;
    }

    private Map<String, Map<String, FieldMetadata>> collectIndexMetadata(Map<String, Map<String, FieldMetadata>> result, FieldCapabilitiesResponse fieldCapabilitiesResponse, Map<String, Object> runtimeMappings, Map<String, IndexMetadata> metadata) {
        // Per-response cache of each index's mapping as a map, so a mapping is converted once per
        // response rather than once per field.
        Map<String, Map<String, Object>> sources = new HashMap<>(fieldCapabilitiesResponse.getIndices().length);
        fieldCapabilitiesResponse.get().forEach((fieldName, caps) -> {
            assert caps.size() > 0 : String.format("field capabilities for field [%s] is missing, indexes [%s]", fieldName, String.join(",", fieldCapabilitiesResponse.getIndices()));
            Arrays.stream(fieldCapabilitiesResponse.getIndices()).forEach( indexName -> {
                // An index with no metadata or no mapping gets an empty map; the field then counts
                // as indexed and not runtime.
                Map<String, Object> source = sources.computeIfAbsent(indexName, idx -> metadata.get(idx) != null && metadata.get(idx).mapping() != null ? metadata.get(idx).mapping().sourceAsMap() : Collections.emptyMap());
                boolean isIndexed = isFieldIndexed(fieldName, source);
                Object rtField;
                // Runtime mappings from the request take precedence over a "runtime" section in
                // the index mapping.
                if (runtimeMappings != null && runtimeMappings.containsKey(fieldName)) {
                    rtField = runtimeMappings.get(fieldName);
                } else if (source.containsKey("runtime") && ((Map)source.get("runtime")).containsKey(fieldName)) {
                    rtField = ((Map)source.get("runtime")).get(fieldName);
                } else {
                    rtField = null;
                }
                // Only the first capability entry is used, and the resulting metadata is stored
                // for every index listed in the response.
                FieldCapabilities fieldCapabilities = caps.values().iterator().next();
                FieldMetadata fieldMetadata = new FieldMetadata(fieldCapabilities, isIndexed, rtField);
                FieldMetadata prev = result.computeIfAbsent(fieldName, k -> new HashMap<>()).put(indexName, fieldMetadata);
                // On a repeat field and index, a runtime entry already stored wins over the new
                // one. A new runtime entry replaces a stored concrete one, and two concrete
                // entries must be equal or planning fails.
                if (prev != null) {
                    if (prev.isRuntimeField()) {
                        result.get(fieldName).replace(indexName, prev);
                    } else if (!fieldMetadata.isRuntimeField() && !prev.equals(fieldMetadata)) {
                        throw new PlannerException(String.format("The field '%s' clashes with a field of the same name having different metadata", fieldName));
                    }
                }
            });
        });
        return result;
    }

    /**
     * Adds or overwrites one entry. If a different entry was there the new one is already stored
     * when the exception is thrown, while an equal entry is accepted silently.
     */
    public void putMetadata(String fieldName, String indexName, FieldMetadata metadata) {
        Map<String, FieldMetadata> entry = metadataByField.computeIfAbsent(fieldName, k -> new HashMap<>());
        FieldMetadata previousFieldMetadata = entry.put(indexName, metadata);
        if (previousFieldMetadata != null && !previousFieldMetadata.equals(metadata)) {
            throw new PlannerException("Conflicting fields {} in index {}", fieldName, indexName);
        }
    }

    /**
     * Follows the dot-separated path through nested "properties" maps. For example, "user.name"
     * reads properties.user.properties.name. The field counts as not indexed only when the full
     * path resolves and its "index" is false. A path that stops early, as for a runtime or
     * unmapped field, defaults to indexed.
     */
    private boolean isFieldIndexed(String fieldName, Map source) {
        boolean isIndexed = true;
        String[] fieldParts = fieldName.split("\\.");
        Map currentSource = source;
        int i = 0;
        for (; i < fieldParts.length; i++) {
            if (currentSource.get("properties") != null && ((Map)currentSource.get("properties")).containsKey(fieldParts[i])) {
                currentSource = (Map<String, Object>) ((Map)currentSource.get("properties")).get(fieldParts[i]);
            } else {
                break;
            }
        }
        if (i == fieldParts.length) {
            isIndexed = !Boolean.FALSE.equals(currentSource.get("index"));
        }
        return isIndexed;
    }

    /**
     * Unknown fields yield an empty map rather than null, so callers can iterate without a check.
     */
    public Map<String, FieldMetadata> getFieldMetadata(String field) {
        Map<String, FieldMetadata> metadata = metadataByField.get(field);
        if (metadata == null) {
            return Collections.emptyMap();
        }
        return metadata;
    }

    /**
     * Live key set of the table, so later putMetadata calls show up in it.
     */
    public Set<String> getFieldNames() {
        return metadataByField.keySet();
    }

    public Collection<ProjectField> getProjectFields() {
        return projectFields;
    }

    /**
     * Value object for one field in one index; equality covers every field, including the metadata
     * map, and drives clash detection.
     */
    public static class FieldMetadata {
        private final String type;
        private final boolean indexed;
        private final boolean aggregatable;
        private final Object runtimeField;
        /**
         * Starts empty in every constructor shown, and is changed only through getMetadata; it is
         * still part of equals and hashCode.
         */
        private final Map<String, String> metadata = new LinkedHashMap<>();

        public FieldMetadata(String type, boolean isIndexed, boolean isAggregatable, Object runtimeField) {
            this.type = type;
            this.indexed = isIndexed;
            this.aggregatable = isAggregatable;
            this.runtimeField = runtimeField;
        }

        /**
         * Copies the flags and runtime definition of base under a new type, but not its metadata
         * entries.
         */
        public FieldMetadata(FieldMetadata base, String type) {
            this(type, base.indexed, base.aggregatable, base.runtimeField);
        }

        public FieldMetadata(FieldCapabilities fieldCapabilities, boolean isIndexed, Object runtimeField) {
            // A field is searchable here only if the capabilities say so and the mapping does not
            // set "index" to false.
            this(fieldCapabilities.getType(), fieldCapabilities.isSearchable() && isIndexed, fieldCapabilities.isAggregatable(), runtimeField);
        }

        public String getType() {
            return type;
        }

        public Object getRuntimeField() {
            return runtimeField;
        }

        public Map<String, String> getMetadata() {
            return metadata;
        }

        public boolean isIndexed() {
            return indexed;
        }

        public boolean isAggregatable() {
            return aggregatable;
        }

        public boolean isRuntimeField() {
            return runtimeField != null;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, indexed, aggregatable, runtimeField, metadata);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FieldMetadata that = (FieldMetadata) o;
            return indexed == that.indexed &&
                    aggregatable == that.aggregatable &&
                    Objects.equals(runtimeField, that.runtimeField) &&
                    Objects.equals(type, that.type) &&
                    Objects.equals(metadata, that.metadata);
        }

        @Override
        public String toString() {
            // Renders, for example, {type=keyword, isIndexed=true, isAggregatable=true,
            // isRuntimeField=false, meta=[]}.
            return new StringBuffer()
                    .append("{").append("type=").append(type)
                    .append(", isIndexed=").append(indexed)
                    .append(", isAggregatable=").append(aggregatable)
                    .append(", isRuntimeField=").append(isRuntimeField())
                    .append(", meta=[").append(metadata.keySet().stream()
                            .map(k -> k + "=" + metadata.getOrDefault(k, ""))
                            .collect(Collectors.joining(",")))
                    .append("]")
                    .append("}")
                    .toString();
        }
    }
}
