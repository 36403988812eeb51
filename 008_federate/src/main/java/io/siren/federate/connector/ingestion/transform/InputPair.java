/*
 * Holds one input of a transform configuration as a type/value pair, where the type says whether
 * the value names a property of the source record or of the record being built. Pairs are parsed
 * from generic configuration lists, split by type when an action is created, and serialized either
 * to the transport stream or to JSON as a single-field object keyed by the type.
 */
package io.siren.federate.connector.ingestion.transform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * A pair value represents an input of a transform configuration.
 */
public class InputPair implements Writeable, ToXContentObject {

    public static final String SOURCE_TYPE = "source";
    public static final String TARGET_TYPE = "target";

    private final String type;
    private final String value;

    public InputPair(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Reads the type and then the value, both optional, in the same order that writeTo writes
     * them.
     */
    InputPair(StreamInput in) throws IOException {
        this(in.readOptionalString(), in.readOptionalString());
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof InputPair)) {
            return false;
        }
        InputPair otherInstance = (InputPair) other;
        return Objects.equals(this.type, otherInstance.type) && Objects.equals(this.value, otherInstance.value);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(this.type);
        out.writeOptionalString(this.value);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // The type becomes the field name, so a source pair on column "a" renders as
        // {"source":"a"}.
        builder.field(type, value);
        builder.endObject();
        return builder;
    }

    /**
     * Adds each pair to sourceInputs or targetInputs according to its type, keeping input order.
     * The first pair with any other type throws IllegalArgumentException, and the pairs before it
     * stay added. A null type throws NullPointerException from the string switch.
     */
    static void partitionByType(Collection<InputPair> inputPairs, Collection<InputPair> sourceInputs, Collection<InputPair> targetInputs) {
        Objects.requireNonNull(sourceInputs, "The sourceInputs parameter is null");
        Objects.requireNonNull(targetInputs, "The targetInputs parameter is null");
        Objects.requireNonNull(inputPairs, "The inputPairs parameter is null")
            .forEach(inputPair -> {
                switch(inputPair.type) {
                    case SOURCE_TYPE:
                        sourceInputs.add(inputPair);
                        break;
                    case TARGET_TYPE:
                        targetInputs.add(inputPair);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown type : " + inputPair.type + " on " + inputPair.value + ". The accepted values are: " + SOURCE_TYPE + " and " + TARGET_TYPE + '.');
                }
            });
    }

    /**
     * Returns null, not an empty list, when source is null, is not a list, or is empty. Each map
     * element contributes one pair per entry, using the key as the type and the value cast to
     * String. For example, [{"source":"a","target":"b"}] yields two pairs. A non-string value
     * throws ClassCastException.
     */
    public static List<InputPair> parseList(Object source) {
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
        final List<InputPair> transformInputPairs = new ArrayList<>();
        for (final Map<String, Object> sourceMap : sourceList) {
            sourceMap.forEach((key, value) -> {
                transformInputPairs
                    .add(new InputPair(key, (String) value));
            });
        }
        return transformInputPairs;
    }
}
