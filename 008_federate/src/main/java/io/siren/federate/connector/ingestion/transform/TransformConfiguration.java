/*
 * Describes one transform: its inputs, the name of the function to apply, the output property and
 * an optional field mapping. Configurations are parsed from generic maps, written to and read from
 * the transport stream behind a leading version number, and rendered as JSON. The ones that carry
 * a mapping can be combined into an index mapping. TransformAction reads the inputs, function name
 * and output through the getters to build the matching action.
 */
package io.siren.federate.connector.ingestion.transform;

import io.siren.federate.connector.util.PropertyConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

public class TransformConfiguration implements Writeable, ToXContentObject {

    /**
     * Written first by writeTo; readFrom rejects any stored version greater than this one.
     */
    private static final int VERSION = 1;
    public static final String INPUT_KEY = "input";
    public static final String TRANSFORM_KEY = "transform";
    public static final String OUTPUT_KEY = "output";
    public static final String MAPPING_KEY = "mapping";

    private final List<InputPair> inputPairs;
    private final String functionName;
    private final String output;

    private final Map<String, Object> mapping;

    public TransformConfiguration(List<InputPair> inputPairList, String transformFunction, String output, Map<String, Object> mapping) {
        // A null input list becomes an empty list, and a non-null one is wrapped read-only, so
        // later changes to the caller's list still show through.
        this.inputPairs = inputPairList == null ? Collections.emptyList() : Collections.unmodifiableList(inputPairList);
        this.functionName = transformFunction;
        this.output = output;
        this.mapping = mapping;
    }

    public List<InputPair> getInputPairs() {
        return this.inputPairs;
    }

    public String getFunctionName() {
        return this.functionName;
    }

    public String getOutput() {
        return this.output;
    }

    public Map<String, Object> getMapping() {
        return mapping;
    }

    @Override
    public int hashCode() {
        return Objects.hash(inputPairs, functionName, output, mapping);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TransformConfiguration)) {
            return false;
        }
        TransformConfiguration otherInstance = (TransformConfiguration) other;
        return Objects.equals(this.inputPairs, otherInstance.inputPairs)
                && Objects.equals(this.functionName, otherInstance.functionName)
                && StringUtils.equals(this.output, otherInstance.output)
                && Objects.equals(this.mapping, otherInstance.mapping);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The field order here must match the reads in readFrom: version, input pairs, function
        // name, output, mapping.
        out.writeInt(VERSION);
        out.writeCollection(this.inputPairs);
        out.writeOptionalString(this.functionName);
        out.writeOptionalString(this.output);
        out.writeGenericMap(mapping);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // The constructor never leaves inputPairs null, so the input field is written every time,
        // as an array of single-field pair objects.
        if (inputPairs != null) {
            builder.field(INPUT_KEY, inputPairs);
        }
        if (this.functionName != null) {
            builder.field(TRANSFORM_KEY, functionName);
        }
        if (this.output != null) {
            builder.field(OUTPUT_KEY, output);
        }
        if (mapping != null) {
            builder.field(MAPPING_KEY, mapping);
        }

        builder.endObject();
        return builder;
    }

    public static TransformConfiguration readFrom(StreamInput in) throws IOException {
        // make sure the version is compatible
        int version = in.readInt();
        // A stored version of 1 or lower is accepted and read with the current layout; a stored
        // version of 2 throws IOException before any field is read.
        if (TransformConfiguration.VERSION < version) {
            throw new IOException("The transform configuration can't be read. The version of the record in the index is newer: " + version
                    + ". " + TransformConfiguration.VERSION + " or older was expected.");
        }
        return new TransformConfiguration(in.readCollectionAsList(InputPair::new), in.readOptionalString(), in.readOptionalString(),
                in.readGenericMap());
    }

    /**
     * Builds a configuration that copies a column to an output of the same name using the built-in
     * default copy function, with no mapping. For example, "price" yields the input
     * {"source":"price"} and the output "price".
     */
    public static TransformConfiguration forColumn(String columnLabel) {
        return new TransformConfiguration(Collections.singletonList(new InputPair(InputPair.SOURCE_TYPE, columnLabel)),
                TransformFunction.BuiltInTransformFunction.DEFAULT_COPY.getLabel(), columnLabel, null);
    }

    /**
     * Returns null when source is null, is not a list, or is empty; otherwise each map element
     * gives one configuration, with its values converted by PropertyConverter. Nothing is
     * validated here: unknown functions, blank outputs and empty inputs are rejected only when
     * TransformAction.createAction builds an action.
     */
    public static List<TransformConfiguration> parseList(Object source) {
        if (source == null) {
            return null;
        }
        if (!(source instanceof List)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        final List<Map<String, Object>> sourceList = (List<Map<String, Object>>) source;
        if (sourceList.size() == 0) {
            return null;
        }
        final List<TransformConfiguration> transformConfigurations = new ArrayList<>();
        for (final Map<String, Object> sourceMap : sourceList) {
            transformConfigurations.add(new TransformConfiguration(InputPair.parseList(sourceMap.get(INPUT_KEY)),
                    PropertyConverter.asString(sourceMap.get(TRANSFORM_KEY)), PropertyConverter.asString(sourceMap.get(OUTPUT_KEY)),
                    PropertyConverter.asMap(sourceMap.get(MAPPING_KEY))));
        }
        return transformConfigurations;
    }

    /**
     * Maps a set of transformers to an Elasticsearch mapping
     * 
     * @param transformConfigurations
     *            The transformers that will target Elasticsearch fields
     * @return The mapping
     */
    public static Map<String, Object> buildMapping(List<TransformConfiguration> transformConfigurations) {
        // Returns null when there are no configurations or when none has a non-empty mapping. For
        // example, outputs "a" with mapping {"type":"keyword"} and "b" with no mapping give
        // {"properties":{"a":{"type":"keyword"}}}. If two configurations share an output, the
        // later mapping replaces the earlier one and keeps the earlier position.
        if (transformConfigurations == null || transformConfigurations.isEmpty()) {
            return null;
        }

        Map<String, Object> propertiesMap = new LinkedHashMap<>();
        transformConfigurations.forEach(transformConfiguration -> {
            if (transformConfiguration.mapping != null && !transformConfiguration.mapping.isEmpty()) {
                // the properties take the output path when there is a mapping
                propertiesMap.put(transformConfiguration.output, transformConfiguration.mapping);
            }
        });

        if (propertiesMap.isEmpty()) {
            return null;
        }

        Map<String, Object> mapping = new HashMap<>();
        mapping.put("properties", propertiesMap);

        return Collections.unmodifiableMap(mapping);
    }

}
