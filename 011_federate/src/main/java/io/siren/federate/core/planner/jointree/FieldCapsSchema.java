/*
 * Builds a table, keyed by field name and then index name, giving each field's type,
 * searchability, aggregatability and runtime flag, so that a plan node can describe its schema.
 * Each entry joins an Elasticsearch field-capabilities response with facts read from that index's
 * mapping source. The public constructor merges every response into one map and then lays the
 * request's runtime fields over it. The test constructor reads one response and projects every
 * field it finds. A field seen twice for the same index with different metadata stops construction
 * with a PlannerException.
 */
package io.siren.federate.core.planner.jointree;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.RuntimeField;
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
import java.util.stream.Collectors;

import org.apache.arrow.util.VisibleForTesting;
import org.elasticsearch.action.fieldcaps.FieldCapabilities;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.cluster.metadata.IndexMetadata;

public class FieldCapsSchema {

    /**
     * The caller's projected fields, or, in the test constructor, every field name found, each
     * wrapped as an aliased field.
     */
    private final Collection<ProjectField> projections;
    private final Collection<RuntimeField> runtimeMappings;
    /**
     * Field name to index name to metadata, built during construction; runtime fields are added
     * after the mapped fields.
     */
    private final Map<String, Map<String, FieldMetadata>> fieldMetadataByName;

    @VisibleForTesting
    public FieldCapsSchema(FieldCapabilitiesResponse fieldCapabilitiesResponse,
                           Map<String, IndexMetadata> metadata) {
        super();
        // The new HashMap is the accumulator that collectFieldMetadata fills and returns.
        this.fieldMetadataByName = collectFieldMetadata(new HashMap<>(), fieldCapabilitiesResponse, metadata);
        // Projections follow the HashMap's iteration order, so their order is not fixed.
        this.projections = fieldMetadataByName.keySet().stream()
                .map(AliasedProjectField::new)
                .collect(Collectors.toList());
        this.runtimeMappings = Collections.emptyList();
    }

    public FieldCapsSchema(String[] concreteIndices,
                           Collection<ProjectField> projectFields,
                           List<FieldCapabilitiesResponse> fieldCapabilitiesResponses,
                           Map<String, IndexMetadata> metadata,
                           Collection<RuntimeField> runtimeMappings) {
        super();
        // The merge must run before addRuntimeMappings so that runtime entries take the place of
        // mapped ones, not the other way round.
        this.fieldMetadataByName = buildFieldMetadata(fieldCapabilitiesResponses, metadata);
        this.projections = projectFields;
        this.runtimeMappings = runtimeMappings;
        // A runtime field with a mapped name takes over the whole per-index map, so indices
        // outside concreteIndices lose their entry for that name.
        addRuntimeMappings(concreteIndices, runtimeMappings, fieldMetadataByName);
    }


    /**
     * Gives each concrete index the same metadata for each non-null runtime field. If two runtime
     * fields share a name, the later one wins. With no concrete indices the name maps to an empty
     * map.
     */
    private void addRuntimeMappings(String[] concreteIndices, Collection<RuntimeField> runtimeMappings, Map<String, Map<String, FieldMetadata>> fieldMetadata) {
        for (RuntimeField runtimeMapping : runtimeMappings) {
            if (runtimeMapping == null) {
                continue;
            }
            Map<String, FieldMetadata> map = new HashMap<>(concreteIndices.length);
            for (String index : concreteIndices) {
                map.put(index, new FieldMetadata(runtimeMapping));
            }
            fieldMetadata.put(runtimeMapping.getName(), map);
        }
    }

    /**
     * Folds all responses into one map, so a field reported by several responses for the same
     * index must match across them.
     */
    private Map<String, Map<String, FieldMetadata>> buildFieldMetadata(List<FieldCapabilitiesResponse> fieldCapabilitiesResponses,
                                                                       Map<String, IndexMetadata> metadata) {
        Map<String, Map<String, FieldMetadata>> result = new HashMap<>();
        fieldCapabilitiesResponses.forEach(fieldCapabilitiesResponse -> collectFieldMetadata(result, fieldCapabilitiesResponse, metadata));
        return result;
    }

    /**
     * Adds one entry per field and per index listed in the response. Each entry combines the caps
     * with two facts from the mapping: whether indexing is turned off and whether the field is
     * under the top-level runtime section. An index with no metadata or mapping counts as an empty
     * source, which gives indexed true and runtime false.
     */
    private Map<String, Map<String, FieldMetadata>> collectFieldMetadata(Map<String, Map<String, FieldMetadata>> result,
                                                                         FieldCapabilitiesResponse fieldCapabilitiesResponse,
                                                                         Map<String, IndexMetadata> metadata) {
        // Caches the mapping source of each index, so each one is converted once across all
        // fields.
        Map<String, Map<String, Object>> sources = new HashMap<>(fieldCapabilitiesResponse.getIndices().length);
        fieldCapabilitiesResponse.get().forEach((fieldName, caps) -> {
            // The fallback below needs at least one type entry; with assertions turned off, an
            // empty entry map makes that get() throw NoSuchElementException.
            assert caps.size() > 0 : String.format("field capabilities for field [%s] is missing, indexes [%s]", fieldName, String.join(",", fieldCapabilitiesResponse.getIndices()));

            Arrays.stream(fieldCapabilitiesResponse.getIndices()).forEach(indexName -> {
                // Mapping source of each index, loaded once per index
                Map<String, Object> source = sources.computeIfAbsent(indexName, (idx) ->
                        (metadata.get(idx) != null && metadata.get(idx).mapping() != null)
                                ? metadata.get(idx).mapping().sourceAsMap() : Collections.EMPTY_MAP);
                boolean isIndexed = isFieldIndexed(fieldName, source);
                // True only when the runtime section names the field exactly, dotted name
                // included.
                boolean isRuntimeField = source.containsKey("runtime") && ((LinkedHashMap) source.get("runtime")).containsKey(fieldName);
                // The type entry that lists this index is used, else the first type entry. Every index
                // listed in the response gets an entry for every field, whether or not that index has the field.
                FieldCapabilities indexCaps = caps.values().stream()
                        .filter(fc -> fc.indices() == null || Arrays.asList(fc.indices()).contains(indexName))
                        .findFirst()
                        .orElseGet(() -> caps.values().stream().findFirst().get());
                // The caps' searchable flag is ANDed with the mapping's index flag in the
                // FieldMetadata constructor.
                FieldMetadata fieldMetadata = new FieldMetadata(indexCaps, isIndexed, isRuntimeField);
                // put returns any earlier entry for this field and index, which a previous
                // response may have added; identical metadata passes without error.
                FieldMetadata prev = result.computeIfAbsent(fieldName, k -> new HashMap<>()).put(indexName, fieldMetadata);
                if (prev != null && !prev.equals(fieldMetadata)) {
                    throw new PlannerException(String.format("The field '%s' clashes with a field of the same name " +
                            "having different metadata", fieldName));
                }
            });
        });
        return result;
    }

    /**
     * Follows the dotted name through nested properties maps. For example, user.name goes from
     * source.properties.user to user.properties.name. Only a Boolean false under index on that
     * last map makes the field not indexed; a missing value, or any other value, means indexed.
     */
    private boolean isFieldIndexed(String fieldName, Map source) {
        boolean isIndexed = true;
        // The dot is escaped because split takes a regular expression.
        String[] fieldParts = fieldName.split("\\.");
        Map currentSource = source;
        int i = 0;
        // Walk the mapping properties along the dotted field path
        while (i < fieldParts.length && currentSource.get("properties") != null && ((Map) currentSource.get("properties")).containsKey(fieldParts[i])) {
            currentSource = (Map) ((Map) currentSource.get("properties")).get(fieldParts[i]);
            i++;
        }
        // When the path is not fully resolved, the default of true is kept.
        if (i == fieldParts.length) {
            isIndexed = !Boolean.FALSE.equals(currentSource.get("index"));
        }
        return isIndexed;
    }

    /**
     * Returns the field's live per-index map, or an immutable empty map for an unknown field, so
     * callers need no null check.
     */
    public Map<String, FieldMetadata> getFieldMetadata(String field) {
        Map<String, FieldMetadata> metadata = fieldMetadataByName.get(field);
        if (metadata == null) {
            return Collections.emptyMap();
        }
        return metadata;
    }

    public Collection<ProjectField> getProjections() {
        return projections;
    }

    public Collection<RuntimeField> getRuntimeMappings() {
        return runtimeMappings;
    }

    /**
     * An inner, non-static class, so each instance holds a reference to its enclosing schema.
     * Equality uses only the four properties.
     */
    public class FieldMetadata {
        private final String type;
        private final boolean indexed;
        private final boolean aggregatable;

        private final boolean runtimeField;

        /**
         * A field that the caps report as searchable but that the mapping marks not indexed ends
         * up with indexed set to false.
         */
        public FieldMetadata(FieldCapabilities fieldCapabilities, boolean isIndexed, boolean isRuntimeField) {
            this.type = fieldCapabilities.getType();
            this.indexed = fieldCapabilities.isSearchable() && isIndexed;
            this.aggregatable = fieldCapabilities.isAggregatable();
            this.runtimeField = isRuntimeField;
        }

        /**
         * Runtime fields are marked indexed, aggregatable and runtime whatever their type.
         */
        public FieldMetadata(RuntimeField field) {
            this.type = field.getType();
            this.indexed = true;
            this.aggregatable = true;
            this.runtimeField = true;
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

        public boolean isRuntimeField() {
            return runtimeField;
        }

        /**
         * Drives the clash check in collectFieldMetadata.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FieldMetadata that = (FieldMetadata) o;
            return indexed == that.indexed
                    && aggregatable == that.aggregatable
                    && runtimeField == that.runtimeField
                    && Objects.equals(type, that.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, indexed, aggregatable, runtimeField);
        }

        @Override
        public String toString() {
            return new StringBuffer().append("{type=")
                    .append(type).append(", isIndexed=")
                    .append(indexed).append(", isAggregatable=")
                    .append(aggregatable).append(", isRuntimeField=")
                    .append(runtimeField).append("}").toString();
        }
    }

}
