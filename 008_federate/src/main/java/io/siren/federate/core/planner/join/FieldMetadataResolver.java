package io.siren.federate.core.planner.join;

import io.siren.federate.core.index.query.AliasedProjectField;
import io.siren.federate.core.index.query.ProjectField;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.join.data.RuntimeMappingBuilder;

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

/**
 * This class resolves the metadata for index fields
 */
public class FieldMetadataResolver {
    /**
     * Holds the fields to be projected. In some cases project fields differ from
     * actual fields of the index. For instance, when runtime meta-fields are used.
     */
    private final Collection<ProjectField> projectFields;

    /**
     * Map of all index fields and their metadata. First level Map index field name, second
     * index names
     *
     */
    private final Map<String, Map<String,FieldMetadata>> fieldMetadata;

    /**
     * Creates a FieldMetadataResolver from a single field capabilities response. All the
     * fields of the response are projected.
     *
     * @param caps        To resolve field metadata
     * @param metadata    Index metadata
     */
    @VisibleForTesting
    public FieldMetadataResolver(FieldCapabilitiesResponse caps, Map<String,IndexMetadata> metadata) {
        // Every field in the response becomes a projection, in the key order of a HashMap, so the
        // projection order is unspecified.
        this.fieldMetadata = addFieldMetadata(new HashMap<>(), caps, metadata);
        this.projectFields = fieldMetadata.keySet().stream().map(AliasedProjectField::new).collect(Collectors.toList());
    }

    /**
     * Creates a FieldMetadataResolver from the given parameters.
     *
     * @param concreteIndices       Array of final indices used, wildcards are resolved
     * @param projectFields         Set of field to be projected. They correspond to the
     *                              fields the user asks for in the request. Notice that
     *                              they may differ from the actual index fields, for
     *                              instance when runtime fields are used.
     * @param caps                  List of field capabilities per index
     * @param indices               Index metadata
     * @param runtimeMappings       Runtime fields defined in the queries
     */
    public FieldMetadataResolver(String[] concreteIndices,
                                 Collection<ProjectField> projectFields,
                                 List<FieldCapabilitiesResponse> caps,
                                 Map<String,IndexMetadata> indices,
                                 Map<String,Object> runtimeMappings) {
        // Capabilities are loaded before runtime mappings are applied, so a runtime field replaces
        // any index field with the same name.
        this.fieldMetadata = buildFieldMetadata(caps, indices);
        this.projectFields = projectFields;
        applyRuntimeMappings(concreteIndices, runtimeMappings);
    }

    /**
     * Does nothing when there are no runtime mappings or no concrete indices. Otherwise every
     * runtime field name gets an entry for each concrete index.
     */
    private void applyRuntimeMappings(String[] concreteIndices, Map<String,Object> runtimeMappings){
        if(runtimeMappings == null
           || runtimeMappings.isEmpty()
           || concreteIndices == null
           || concreteIndices.length == 0){
            // Nothing to do
            return;
        }
        // A scalar runtime field resolves into a regular one,
        // while a federate_object runtime field refers to other fields of the index

        // First, construct SCALAR runtime fields, which will be used by FEDERATE_OBJECT ones
        for(Map.Entry<String,Object> rtMapping : runtimeMappings.entrySet()){
            String fieldName = rtMapping.getKey();
            Object runtimeField = rtMapping.getValue();
            String rtType = RuntimeMappingBuilder.getType(fieldName, runtimeField);
            // This replaces any capability metadata under this name. Federate_object fields also
            // get their empty per-index map here, so the second pass always finds one.
            fieldMetadata.put(fieldName, new HashMap<>(concreteIndices.length));
            if("federate_object".equals(rtType)){
                continue;
            }

            for(String index : concreteIndices){
                // A scalar runtime field is treated as indexed and aggregatable, with the same
                // metadata for every concrete index.
                fieldMetadata.get(fieldName).put(index, new FieldMetadata(rtType, true, true, true));
            }
        }

        // now construct the remaining FEDERATE_OBJECT meta-fields
        runtimeMappings.entrySet().stream()
                .filter(e -> "federate_object".equals(RuntimeMappingBuilder.getType(e.getKey(), e.getValue())))
                .forEach(e -> Arrays.stream(concreteIndices)
                    .forEach(index -> fieldMetadata.get(e.getKey()).put(index, buildRuntimeFieldMetadata(e.getKey(), e.getValue(), index))));
    }

    /**
     * Returns a runtime field metadata for the given field and index. This should only be used
     * for FEDERATE_OBJECT runtime meta-fields.
     *
     * @param  fieldName    Field name
     * @param  runtimeField The runtime field mapping definition
     * @param  index        The index to fetch metadata from
     * @return A runtime field metadata for a runtime meta-field
     */
    private FieldMetadata buildRuntimeFieldMetadata(String fieldName, Object runtimeField, String index){
        // A federate_object meta-field is never indexed, but it is aggregatable and runtime.
        FieldMetadata ret = new FieldMetadata("federate_object", false, true, true);
        List<String> fields = RuntimeMappingBuilder.getFields(fieldName, runtimeField);
        // Meta maps each referenced field to its type in this index, in the order returned by
        // getFields. That is why the scalar runtime fields must already be built.
        for(String oField : fields){
            Map<String,FieldMetadata> fieldMetadataMap = fieldMetadata.get(oField);
            if(fieldMetadataMap == null || fieldMetadataMap.get(index) == null){
                // fields without metadata are skipped
                continue;
            }
            ret.getMeta().put(oField, fieldMetadataMap.get(index).getType());
        }
        return ret;
    }

    /**
     * Builds the field metadata from the given field capabilities and
     * metadata.
     *
     * @param fieldCapabilitiesResponses A list of field capabilities
     * @param metadata                   Map of the metadata per index
     * @return A map of field metadata by field mapped by index
     */
    private Map<String, Map<String,FieldMetadata>> buildFieldMetadata(List<FieldCapabilitiesResponse> fieldCapabilitiesResponses,
                                                                      Map<String,IndexMetadata> metadata){
        Map<String, Map<String,FieldMetadata>> result = new HashMap<>();
        // All responses share one map, so the clash check below also applies across responses.
        fieldCapabilitiesResponses.forEach(fieldCapabilitiesResponse -> addFieldMetadata(result, fieldCapabilitiesResponse, metadata));
        return result;
    }

    /**
     * Adds the field capabilities metadata to the given target
     *
     * @return The target map
     */
    private Map<String, Map<String,FieldMetadata>> addFieldMetadata(Map<String, Map<String,FieldMetadata>> result,
                                                                    FieldCapabilitiesResponse fieldCapabilitiesResponse,
                                                                    Map<String,IndexMetadata> metadata){
        // Caches each index's parsed mapping, so sourceAsMap runs once per index in a response
        // rather than once per field.
        Map<String,Map<String,Object>> sources = new HashMap<>(fieldCapabilitiesResponse.getIndices().length);
        fieldCapabilitiesResponse.get().forEach( (fieldName, caps) -> {
            // Only checked when assertions are enabled.
            assert  (caps.size() > 0) :
                    String.format("field capabilities for field [%s] is missing, indexes [%s]",
                            fieldName, String.join(",", fieldCapabilitiesResponse.getIndices()));

            Arrays.stream(fieldCapabilitiesResponse.getIndices())
                    .forEach(indexName -> {
                        // With no index metadata or no mapping, the source is empty. The field
                        // then counts as indexed and not runtime.
                        Map<String, Object> source = sources.computeIfAbsent(indexName, idx -> (metadata.get(idx) != null && metadata.get(idx).mapping() != null) ? metadata.get(idx).mapping().sourceAsMap() : Collections.EMPTY_MAP);
                        boolean isIndexed = isFieldIndexed(fieldName, source);
                        // The full dotted name must appear as a key of the top-level "runtime"
                        // section of the mapping.
                        boolean isRuntimeField = source.containsKey("runtime")
                                && ((Map<String,Object>)source.get("runtime")).containsKey(fieldName);
                        // Caps is keyed by type, and only the first entry is used.
                        FieldMetadata fieldMetadata = new FieldMetadata(caps.values().stream().findFirst().get(),
                                                                        isIndexed,
                                                                        isRuntimeField);

                        // all index mappings must have the same definition for a field
                        FieldMetadata prev = result.computeIfAbsent(fieldName, k -> new HashMap<>()).put(indexName, fieldMetadata);
                        // A clash is only raised when the same field and index pair is added twice
                        // with different metadata. Different indices may hold different metadata
                        // for the same field.
                        if(prev != null && !prev.equals(fieldMetadata)){
                            throw new PlannerException(String.format("The field '%s' clashes with a field of the same name having different metadata", fieldName));
                        }
                    });
        });
        return result;
    }

    /**
     * Determines if a field of the given metadata is indexed or not. A field is indexed
     * by default unless stated otherwise by its index property in the mapping.
     *
     * @param fieldName     The field name
     * @param source        The metadata as map
     * @return true if the field is indexed, false otherwise
     */
    private boolean isFieldIndexed(String fieldName, Map source){
        boolean isIndexed = true;

        // Walks nested "properties" one name part at a time. For example, "a.b" resolves to
        // properties.a.properties.b.
        String[] fieldParts = fieldName.split("\\.");
        Map currentSource = source;
        int i = 0;
        while(i < fieldParts.length
                && currentSource.get("properties") != null
                && ((Map)currentSource.get("properties")).containsKey(fieldParts[i])) {
                currentSource = (Map) ((Map) currentSource.get("properties")).get(fieldParts[i]);
                i++;
            }
        // If the path is not fully found, for example for a multi-field or a key containing a
        // literal dot, the field stays indexed.
        if(i == fieldParts.length){
            // then we have found the expected field in source
            isIndexed = !Boolean.FALSE.equals(currentSource.get("index"));
        }
        return isIndexed;
    }

    /**
     * Returns the field metadata for the given field, if any.
     *
     * @param field An index field
     * @return      A map of field metadata by index
     */
    public Map<String,FieldMetadata> getFieldMetadata(String field){
        Map<String,FieldMetadata> metadata = fieldMetadata.get(field);
        // An unknown field yields an immutable empty map. A known field returns the live map held
        // by this resolver.
        if(metadata == null){
           return Collections.emptyMap();
        }
        return metadata;
    }

    /**
     * Returns the projected fields of this resolver
     * @return A possible empty collection of projected fields
     */
    public Collection<ProjectField> getProjectFields(){
        return projectFields;
    }


    /**
     * Base API to returns metadata on field types
     */
    public static class FieldMetadata {
        private final String type;
        private final boolean indexed;
        private final boolean aggregatable;
        private final boolean runtimeField;
        /**
         * Meta is filled after construction and is part of equals and hashCode. Changing it after
         * the instance has been compared or hashed changes the result.
         */
        private final Map<String,String> meta = new LinkedHashMap<>();

        /**
         * Creates a FieldMetadata from the given field capabilities
         * @param fieldCapabilities Field metadata from Elasticsearch
         * @param isRuntimeField    Determine if the field is runtime or not
         */
        public FieldMetadata(FieldCapabilities fieldCapabilities, boolean isIndexed, boolean isRuntimeField) {
            this.type = fieldCapabilities.getType();
            // Indexed only if Elasticsearch reports the field as searchable and the mapping does
            // not disable it.
            this.indexed = fieldCapabilities.isSearchable() && isIndexed;
            this.aggregatable = fieldCapabilities.isAggregatable();
            this.runtimeField = isRuntimeField;
        }

        public Map<String,String> getMeta(){
            return meta;
        }

        public FieldMetadata(String type, boolean isIndexed, boolean isAggregatable, boolean isRuntimeField) {
            this.type = type;
            this.indexed = isIndexed;
            this.aggregatable = isAggregatable;
            this.runtimeField = isRuntimeField;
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

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FieldMetadata that = (FieldMetadata) o;
            return indexed == that.indexed
                    && aggregatable == that.aggregatable
                    && runtimeField == that.runtimeField
                    && Objects.equals(type, that.type)
                    && Objects.equals(meta, that.meta);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, indexed, aggregatable, runtimeField, meta);
        }

        @Override
        public String toString() {
            return new StringBuffer()
                        .append("{").append("type=").append(type)
                        .append(", isIndexed=").append(indexed)
                        .append(", isAggregatable=").append(aggregatable)
                        .append(", isRuntimeField=").append(runtimeField)
                        .append(", meta=[").append(meta.keySet().stream()
                                                    .map(k -> k + "=" + meta.getOrDefault(k,""))
                                                    .collect(Collectors.joining(",")))
                                            .append("]").append("}")
                    .toString();
        }
    }
}
