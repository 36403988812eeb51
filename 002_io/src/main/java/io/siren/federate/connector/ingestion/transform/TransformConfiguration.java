package io.siren.federate.connector.ingestion.transform;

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

/**
 * Configuration of transform functions used for ingestion.
 */
public class TransformConfiguration implements Writeable, ToXContentObject {

    /**
     * Written first by writeTo. readFrom rejects larger numbers, so raise this whenever the stream
     * layout changes.
     */
    private static final int VERSION = 1;
    public static final String INPUT_FIELD = "input";
    public static final String TRANSFORM_FIELD = "transform";
    public static final String OUTPUT_FIELD = "output";
    public static final String MAPPING_FIELD = "mapping";

    /**
     * The list of source mapping that hosts the value to store (e.g. "lat", "lon").
     */
    private final List<InputPair> inputs;

    /**
     * Transform function name. The transform function is located by its name in the list of functions available on
     * the local node.
     */
    private final String transformFunction;

    /**
     * The field where to store the result into the target index.
     */
    private final String output;

    /**
     * The mapping of the property for the output field in the index.
     */
    private final Map<String, Object> mapping;

    /**
     * Creation of a new transform function definition.
     *
     * @param inputPairList a list of the input values.
     * @param transformFunction the name of the function to apply.
     * @param output the field where to store the result.
     */
    public TransformConfiguration(final List<InputPair> inputPairList, final String transformFunction,
                                  final String output, final Map<String, Object> mapping) {

        // A null list becomes an empty list, so inputs is never null. A given list is wrapped in
        // an unmodifiable view.
        this.inputs = (inputPairList == null) ? Collections.emptyList() : Collections.unmodifiableList(inputPairList);
        this.transformFunction = transformFunction;
        this.output = output;
        this.mapping = mapping;
    }

    /**
     * @return the input pairs.
     */
    public List<InputPair> getInputs() {
        return inputs;
    }

    /**
     * @return the transform function name.
     */
    public String getTransformFunction() {
        return transformFunction;
    }

    /**
     * @return the output field.
     */
    public String getOutput() {
        return output;
    }

    /**
     * @return the mapping of the output field.
     */
    public Map<String, Object> getMapping() {
        return mapping;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal instances hash alike.
        return Objects.hash(this.inputs, this.transformFunction, this.output, this.mapping);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TransformConfiguration)) {
            return false;
        }
        final TransformConfiguration otherInstance = (TransformConfiguration) other;
        return Objects.equals(this.inputs, otherInstance.inputs)
                && Objects.equals(this.transformFunction, otherInstance.transformFunction)
                && StringUtils.equals(this.output, otherInstance.output)
                && Objects.equals(this.mapping, otherInstance.mapping);
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeInt(VERSION);
        // The write order must match the read order in readFrom: inputs, function name, output,
        // mapping.
        out.writeList(inputs);
        out.writeOptionalString(transformFunction);
        out.writeOptionalString(output);
        out.writeMap(mapping);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        builder.startObject();
        // Always true, because the constructor never stores null.
        if (inputs != null) {
            builder.field("input", inputs);
        }
        if (transformFunction != null) {
            builder.field("transform", transformFunction);
        }
        if (this.output != null) {
            builder.field("output", output);
        }
        if (this.mapping != null) {
            builder.field("mapping", this.mapping);
        }
        builder.endObject();
        return builder;
    }

    /**
     * Read from the stream.
     *
     * @param in  the the stream.
     */
    public static TransformConfiguration readFrom(final StreamInput in) throws IOException {
        final int version = in.readInt();
        // Older or equal versions are accepted. Only newer ones fail.
        if (version > VERSION) {
            throw new IOException("The transform configuration can't be read."
                    + " The version of the record in the index is newer: " + version
                    + ". " + VERSION + " or older was expected.");
        }
        // Java evaluates arguments left to right, so the two optional strings are read as
        // transform name and then output, matching writeTo.
        return new TransformConfiguration(in.readList(InputPair::new), in.readOptionalString(), in.readOptionalString(),
                in.readMap());
    }

    /**
     * Creates a transform function definition for a single column/field.
     *
     * @param columnLabel the column name.
     * @return the transform configuration.
     */
    public static TransformConfiguration forColumn(final String columnLabel) {
        // The DEFAULT_COPY label is null, so the transform name is null; TransformFunction.forName
        // maps that back to DEFAULT_COPY. The column name is used as both input field and output
        // field.
        return new TransformConfiguration(
                Collections.singletonList(new InputPair("source", columnLabel)),
                TransformFunction.BuiltInTransformFunction.DEFAULT_COPY.getLabel(),
                columnLabel,
                null);
    }

    /**
     * Parses the transform configurations from its source definition. The configurations are part of the source of the
     * index configuration document.
     *
     * @param source the source.
     * @return the configurations.
     */
    public static List<TransformConfiguration> parseConfigurations(final Object source) {
        // A null source, a non-list source and an empty list all give null and not an empty list,
        // so callers must handle null.
        if (source == null) {
            return null;
        }
        if (!(source instanceof List)) {
            return null;
        }
        // Unchecked cast: an element that is not a map fails with ClassCastException inside the
        // loop.
        final List<Map<String, Object>> sourceList = (List<Map<String, Object>>)source;
        if (sourceList.size() == 0) {
            return null;
        }
        final List<TransformConfiguration> transformConfigurations = new ArrayList<>();
        for (final Map<String, Object> sourceMap: sourceList) {
            transformConfigurations.add(new TransformConfiguration(
                    InputPair.parseInputPairs(sourceMap.get(INPUT_FIELD)),
                    io.siren.federate.connector.search3.ValueConverters.asString(sourceMap.get(TRANSFORM_FIELD)),
                    io.siren.federate.connector.search3.ValueConverters.asString(sourceMap.get(OUTPUT_FIELD)),
                    io.siren.federate.connector.search3.ValueConverters.asMap(sourceMap.get(MAPPING_FIELD))
            ));
        }
        return transformConfigurations;
    }

    /**
     * Generates the mapping property map for the transform fields of the list of transform function configurations.
     *
     * @param transformConfigurations the transform function definitions.
     * @return the properties mapping definition.
     */
    public static Map<String, Object> toMappingProperties(final List<TransformConfiguration> transformConfigurations) {
        if (transformConfigurations == null || transformConfigurations.isEmpty()) {
            return null;
        }
        // Keeps configuration order. If two configurations share an output, the later mapping
        // wins.
        final Map<String, Object> propertiesMap = new java.util.LinkedHashMap<>();
        transformConfigurations.forEach(transformConfiguration -> {
            if (transformConfiguration.mapping != null && !transformConfiguration.mapping.isEmpty()) {
                propertiesMap.put(transformConfiguration.output, transformConfiguration.mapping);
            }
        });
        // Null is returned when no configuration carries a non-empty mapping.
        if (propertiesMap.isEmpty()) {
            return null;
        }
        // Example: output "geoPoint" with mapping {"type":"geo_point"} gives
        // {"properties":{"geoPoint":{"type":"geo_point"}}}.
        final Map<String, Object> mapping = new HashMap<>();
        mapping.put("properties", propertiesMap);
        return Collections.unmodifiableMap(mapping);
    }
}
