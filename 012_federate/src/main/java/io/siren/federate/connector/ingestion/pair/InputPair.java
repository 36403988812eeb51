/*
 * Holds one type/value pair of strings that can travel between nodes or be rendered as a one-field
 * JSON object. parse builds pairs from a list of maps, turning every map entry into a pair keyed
 * by its type. partitionInto then splits such pairs into the source and target collections
 * supplied by the caller, accepting no other type. Equality and hashing use both fields, so pairs
 * with equal type and value are interchangeable in sets.
 */
package io.siren.federate.connector.ingestion.pair;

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

public class InputPair implements Writeable, ToXContentObject {

    public static final String SOURCE_TYPE = "source";
    public static final String TARGET_TYPE = "target";

    private final String type;

    private final String value;

    public InputPair(final String type, final String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Reads the two optional strings in the same order writeTo writes them, type first; changing
     * either order breaks the stream format.
     */
    InputPair(final StreamInput in) throws IOException {
        this(in.readOptionalString(), in.readOptionalString());
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof InputPair)) {
            return false;
        }
        final InputPair otherInstance = (InputPair) other;
        return Objects.equals(type, otherInstance.type) &&
                Objects.equals(value, otherInstance.value);
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeOptionalString(type);
        out.writeOptionalString(value);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        builder.startObject();
        // Produces, for example, {"source":"abc"} for type source and value abc.
        builder.field(type, value);
        builder.endObject();
        return builder;
    }

    static void partitionInto(final Collection<InputPair> inputPairs, final Collection<InputPair> sourceInputs, final Collection<InputPair> targetInputs) {
        Objects.requireNonNull(sourceInputs, "The sourceInputs parameter is null");
        Objects.requireNonNull(targetInputs, "The targetInputs parameter is null");
        Objects.requireNonNull(inputPairs, "The inputPairs parameter is null").forEach(
            inputPair -> {
                // A pair of any other type throws IllegalArgumentException, while pairs added
                // before it stay in the caller's collections; a null type makes the switch throw
                // NullPointerException.
                switch (inputPair.type) {
                    case SOURCE_TYPE:
                        sourceInputs.add(inputPair);
                        break;
                    case TARGET_TYPE:
                        targetInputs.add(inputPair);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown type : " +
                            inputPair.type + " on " + inputPair.value +
                            ". The accepted values are: " + SOURCE_TYPE +
                            " and " + TARGET_TYPE + '.');
                }
            }
        );
    }

    public static List<InputPair> parse(final Object source) {
        if (source == null) {
            return null;
        }
        if (!(source instanceof List)) {
            // SOURCE can only be an array type
            return null;
        }
        final List<Map<String, Object>> sourceList = (List) source;
        // Null, a non-list and an empty list all yield null instead of an empty list, so callers
        // must check for null.
        if (sourceList.size() == 0) {
            return null;
        }
        final List<InputPair> transformInputPairs = new ArrayList<>();
        for (final Map<String, Object> sourceMap : sourceList) {
            // Each entry of each map becomes its own pair, so [{"source":"a","target":"b"}] yields
            // two pairs; a non-string value makes the cast throw ClassCastException.
            sourceMap.forEach((key, value) -> transformInputPairs.add(new InputPair(key, (String) value)));
        }
        return transformInputPairs;
    }
}
