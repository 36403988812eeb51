/*
 * Holds, for each field name and then each index name, the type, searchability, aggregatability
 * and runtime definition of the field, together with the fields a query projects. The main
 * constructor merges a list of field-capabilities responses, checking each field against the index
 * mapping to see whether it is indexed and attaching runtime definitions from the request or from
 * the mapping. When the same field of the same index is seen twice, runtime entries are kept and
 * differing non-runtime entries raise a PlannerException. putMetadata applies the same clash rule
 * to entries added later.
 */
package io.siren.federate.core.index;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.ProjectField;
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

import org.elasticsearch.action.fieldcaps.FieldCapabilities;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.cluster.metadata.IndexMetadata;

/**
 * Schema of an index.
 */
public class FieldMetadataMap {
    /**
     * Metadata of one field in one index; equality covers every field, including the extra
     * key/value map.
     */
    public static class FieldMetadata {
        private final String type;
        private final boolean indexed;
        private final boolean aggregatable;
        private final Object runtimeField;
        private final Map<String, String> fieldMetadata = new LinkedHashMap<>();

        /**
         * Copies the flags and runtime definition of another entry under a new type; the extra
         * key/value map starts empty.
         */
        public FieldMetadata(FieldMetadata that,
                             String type) {
            this.type = type;
            this.indexed = that.indexed;
            this.aggregatable = that.aggregatable;
            this.runtimeField = that.runtimeField;
        }

        public FieldMetadata(final FieldCapabilities fieldCapabilities,
                             final boolean isIndexed,
                             final Object runtimeField) {
            this.type = fieldCapabilities.getType();
            // Searchable only when the capabilities say so and the mapping does not set "index" to
            // false.
            this.indexed = fieldCapabilities.isSearchable() && isIndexed;
            this.aggregatable = fieldCapabilities.isAggregatable();
            this.runtimeField = runtimeField;
        }

        public Map<String, String> getFieldMetadata() {
            return fieldMetadata;
        }

        public String getType() {
            return type;
        }

        public boolean isIndexed() {
            return indexed;
        }

        public boolean isAggregatable() {
            return aggregatable;
        }

        /**
         * A field counts as runtime exactly when a runtime definition was attached.
         */
        public boolean isRuntimeField() {
            return runtimeField != null;
        }

        public Object getRuntimeField() {
            return runtimeField;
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
                    Objects.equals(fieldMetadata, that.fieldMetadata);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, indexed, aggregatable, runtimeField, fieldMetadata);
        }

        @Override
        public String toString() {
            return new StringBuffer()
                    .append("{type=").append(type)
                    .append(", isIndexed=").append(indexed)
                    .append(", isAggregatable=").append(aggregatable)
                    .append(", isRuntimeField=").append(isRuntimeField())
                    .append(", meta=[")
                        .append(fieldMetadata.entrySet().stream().map(entry -> "%s=%s".formatted(entry.getKey(), entry.getValue())).collect(Collectors.joining(",")))
                    .append("]")
                    .append("}").toString();
        }
    }

    // fields used in the projections
    private final Collection<ProjectField> projectedFields;
    // metadata by field name, then by index name
    private final Map<String, Map<String, FieldMetadata>> metadataByFieldAndIndex;

    /**
     * Used without runtime mappings: runtime definitions come only from the mapping's "runtime"
     * section, and every field in the response becomes a projected field named after itself.
     */
    @VisibleForTesting
    public FieldMetadataMap(FieldCapabilitiesResponse fieldCapabilitiesResponse,
                            Map<String, IndexMetadata> metadata) {
        metadataByFieldAndIndex = collectMetadata(new HashMap<>(), fieldCapabilitiesResponse, null, metadata);
        projectedFields = metadataByFieldAndIndex.keySet().stream().map(AliasedProjectField::new).collect(Collectors.toList());
    }

    /**
     * The given projected fields are kept as passed, independent of which field names the
     * responses contain.
     */
    public FieldMetadataMap(Collection<ProjectField> projectFields,
                            List<FieldCapabilitiesResponse> fieldCapabilitiesResponses,
                            Map<String, IndexMetadata> metadata,
                            Map<String, Object> runtimeMappings) {
        this.metadataByFieldAndIndex = buildMetadata(fieldCapabilitiesResponses, runtimeMappings, metadata);
        this.projectedFields = projectFields;
    }

    private Map<String, Map<String, FieldMetadata>> buildMetadata(List<FieldCapabilitiesResponse> fieldCapabilitiesResponses,
                                                                 Map<String, Object> runtimeMappings,
                                                                 Map<String, IndexMetadata> metadata) {
        final Map<String, Map<String, FieldMetadata>> result = new HashMap<>();
        fieldCapabilitiesResponses.forEach(fieldCapabilitiesResponse ->
            collectMetadata(result, fieldCapabilitiesResponse, runtimeMappings, metadata)
        );
        return result;
    }

    private Map<String, Map<String, FieldMetadata>> collectMetadata(Map<String, Map<String, FieldMetadata>> result,
                                                                    FieldCapabilitiesResponse fieldCapabilitiesResponse,
                                                                    Map<String, Object> runtimeMappings,
                                                                    Map<String, IndexMetadata> metadata) {
        // Mapping sources are parsed at most once per index within one response.
        Map<String, Map<String, Object>> sources = new HashMap<>();
        fieldCapabilitiesResponse.get().forEach((fieldName, caps) -> {
            // The assert runs only when assertions are enabled; with an empty capability map the
            // next() call further down would throw NoSuchElementException.
            assert !caps.isEmpty()
                    : "field capabilities for field [" + fieldName + "] is missing, " +
                    "indexes [" + String.join(",", fieldCapabilitiesResponse.getIndices()) + "]";

            // Every field of the response is recorded for every index the response lists, with the
            // same capabilities.
            Arrays.stream(fieldCapabilitiesResponse.getIndices()).forEach(indexName -> {
                // An index missing from the metadata, or without a mapping, gets an empty source,
                // so its fields count as indexed and have no mapping runtime definition.
                Map<String, Object> source = sources.computeIfAbsent(indexName, idx ->
                        metadata.get(idx) != null && metadata.get(idx).mapping() != null
                                ? metadata.get(idx).mapping().sourceAsMap()
                                : Collections.emptyMap());
                boolean isIndexed = isFieldIndexed(fieldName, source);

                Object rtField;
                // Keeps runtime field if it's provided
                if (runtimeMappings != null && runtimeMappings.containsKey(fieldName)) {
                    rtField = runtimeMappings.get(fieldName);
                } else if (source.containsKey("runtime") && ((Map) source.get("runtime")).containsKey(fieldName)) {
                    rtField = ((Map) source.get("runtime")).get(fieldName);
                } else {
                    rtField = null;
                }

                // Only the first capabilities entry is used; when a field has several types across
                // the listed indices, the others are ignored.
                FieldCapabilities fieldCapabilities = caps.values().iterator().next();
                FieldMetadata fieldMetadata = new FieldMetadata(fieldCapabilities, isIndexed, rtField);

                // put returns the entry already stored for this field and index, if any.
                FieldMetadata prev = result.computeIfAbsent(fieldName, k -> new HashMap<>()).put(indexName, fieldMetadata);

                if (prev != null) {
                    // the same field of the same index seen again: a runtime field is kept, others must be equal
                    if (prev.isRuntimeField()) {
                        // Case by case: a stored runtime entry is put back over the new one; a new
                        // runtime entry replaces a plain one; two plain entries that are equal
                        // leave no visible change; two plain entries that differ throw.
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
     * Walks nested "properties" maps one dotted segment at a time, e.g. "user.name" follows
     * properties.user.properties.name.
     */
    private boolean isFieldIndexed(String fieldName, Map source) {
        boolean isIndexed = true;
        String[] fieldParts = fieldName.split("\\.");
        Map currentSource = source;
        int i = 0;
        while (i < fieldParts.length
                && currentSource.get("properties") != null
                && ((Map)currentSource.get("properties")).containsKey(fieldParts[i])) {
            currentSource = (Map)((Map)currentSource.get("properties")).get(fieldParts[i]);
            i++;
        }
        // If any segment is missing from the mapping, such as for a runtime field, the field is
        // treated as indexed; when the full path exists, only an explicit "index": false makes it
        // unindexed.
        if (i == fieldParts.length) {
            isIndexed = !Boolean.FALSE.equals(currentSource.get("index"));
        }
        return isIndexed;
    }

    public void putMetadata(String fieldName, String indexName, FieldMetadata metadata) {
        Map<String, FieldMetadata> entry = metadataByFieldAndIndex.computeIfAbsent(fieldName, k -> new HashMap<>());
        // The new entry is stored before the comparison, so it is already in the map when the
        // clash exception is thrown.
        FieldMetadata previousFieldMetadata = entry.put(indexName, metadata);
        if (previousFieldMetadata != null && !previousFieldMetadata.equals(metadata)) {
            throw new PlannerException(String.format("Conflicting fields [%s] in index [%s]", fieldName, indexName));
        }
    }

    /**
     * Returns the stored index map itself when present, and an empty immutable map for an unknown
     * field.
     */
    public Map<String, FieldMetadata> getMetadata(String field) {
        Map<String, FieldMetadata> metadata = metadataByFieldAndIndex.get(field);
        if (metadata == null) {
            return Collections.emptyMap();
        }
        return metadata;
    }

    /**
     * A live view of the field names, which reflects later putMetadata calls.
     */
    public Set<String> getFieldNames() {
        return metadataByFieldAndIndex.keySet();
    }

    public Collection<ProjectField> getProjectedFields() {
        return projectedFields;
    }
}
