package io.siren.federate.core.planner.pit;

import io.siren.federate.core.util.ReflectionUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Base64;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.ByteBufferStreamInput;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.search.builder.PointInTimeBuilder;

/**
 * Utility class to encode and decode the pit_id.
 * <br>
 * The original indices are added to the elasticsearch pit id as a prefix.
 */
public class PitIdCodec {

    public static final String SEPARATOR = "#";

    // Reflective access to the field where the original elasticsearch pit id is stored,
    // so that it can be replaced
    public static final Field ENCODED_ID_FIELD = ReflectionUtil.findField(
        PointInTimeBuilder.class,
        "encodedId"
    );

    public static final String PIT_ID_ERROR_MESSAGE = "The pit_id should have been created with the /examplecorp/_pit REST endpoint";

    private PitIdCodec() {
        // Utility class.
    }

    /**
     * Encodes a point in time id (pitId) in a way which can be read by the {@link #decodeIndices(String)} method.
     *
     * @param pitId the point in time id.
     * @return the encoded pit id.
     */
    public static String encodePitId(String pitId, String[] originalIndices) throws IOException {
        // Encoded form is base64url(writeStringArray(indices)) + "#" + raw pit id. For example,
        // ["a"] writes the bytes 01 01 61, which encode to "AQFh", giving "AQFh#<pit id>".
        try (BytesStreamOutput out = new BytesStreamOutput()) {
            out.writeStringArray(originalIndices);
            // The URL-safe alphabet has no '#', so the first '#' always ends the indices prefix.
            String indices64 = Base64.getUrlEncoder().encodeToString(BytesReference.toBytes(out.bytes()));
            return indices64 + SEPARATOR + pitId;
        }
    }

    /**
     * Replaces the pitId encoded inside of the {@link PointInTimeBuilder} with the raw elasticsearch point
     * in time id and returns the original indices.
     *
     * @param pitIdBuilder the point in time builder.
     * @return the original indices.
     */
    public static String[] extractIndicesFromBuilder(PointInTimeBuilder pitIdBuilder) throws IOException {
        String pitId = pitIdBuilder.getEncodedId();
        String[] parts = splitPitId(pitId);
        // The encoded id is read before the field is overwritten with the raw pit id. The indices
        // are decoded afterwards, so a bad prefix throws only after the builder has already been
        // changed.
        ReflectionUtil.setFieldValue(ENCODED_ID_FIELD, pitIdBuilder, parts[1]);
        return readIndices(pitId, parts[0]);
    }

    /**
     * Returns the search context id extracted from the passed pit id.
     *
     * @param namedWriteableRegistry the named writable registry.
     * @param pitId the pit id.
     * @return the underlying elasticsearch search context id
     */
    public static SearchContextId decodeSearchContextId(NamedWriteableRegistry namedWriteableRegistry, String pitId) {
        String[] parts = splitPitId(pitId);
        return SearchContextId.decode(namedWriteableRegistry, parts[1]);
    }

    /**
     * Extracts the list of indices associated to the passed pit id.
     *
     * @param pitId the point in time id.
     * @return the list of indices.
     */
    public static String[] decodeIndices(String pitId) throws IOException {
        String[] parts = splitPitId(pitId);
        return readIndices(pitId, parts[0]);
    }

    /**
     * Validates the format of a pit id.
     *
     * @param pitId the point in time id
     * @return true if the pit is well formatted.
     */
    public static boolean isValidPitId(String pitId) {
        if (Strings.isNullOrEmpty(pitId)) {
            throw new ElasticsearchException("Point in time id is not valid");
        }
        // Null or empty input throws instead of returning false. With no split limit, a second '#'
        // makes the id invalid. String.split drops trailing empty parts, so "x#" gives one part
        // and is invalid.
        return pitId.split(SEPARATOR).length == 2;
    }

    /**
     * Parse the original elasticsearch pit id (including indices) given in input.
     * @param pitId the encoded pit id (it contains indices as well).
     * @return the pit id parts (indices and elasticsearch pit id)
     */
    public static PitIdParts parsePitId(String pitId) throws IOException {
        String[] parts = splitPitId(pitId);
        return new PitIdParts(readIndices(pitId, parts[0]), parts[1]);
    }

    public record PitIdParts(String[] indices, String pitId) {
    }

    private static String[] readIndices(String pitId, String extra) throws IOException {
        ByteBuffer byteBuffer;
        try {
            byteBuffer = ByteBuffer.wrap(Base64.getUrlDecoder().decode(extra));
        } catch (Exception e) {
            // Only Base64 decoding errors are rewrapped with the full id. Stream read errors
            // propagate as IOException.
            throw new IllegalArgumentException("invalid id: [" + pitId + "]", e);
        }
        try (StreamInput in = new ByteBufferStreamInput(byteBuffer)) {
            return in.readStringArray();
        }
    }

    private static String[] splitPitId(String pitId) {
        // The limit of 2 keeps any '#' inside the raw pit id in the second part. Input with no '#'
        // is rejected.
        String[] parts =  pitId.split(SEPARATOR, 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException(PIT_ID_ERROR_MESSAGE);
        }
        return parts;
    }
}
