/*
 * Encodes and decodes point-in-time ids that carry their original index names. Such an id has the
 * form prefix#pitId, where the prefix is the URL-safe Base64 of the index array written with
 * Elasticsearch stream output. extractIndices both reads the indices and, through reflection,
 * replaces the builder's encoded id with the inner id. Callers reading getEncodedId afterwards
 * therefore see only the inner id.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.util.ReflectionUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Base64;

import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.ByteBufferStreamInput;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.search.builder.PointInTimeBuilder;

public class PitIds {

    public static final String SEPARATOR = "#";
    /**
     * Reflective handle on PointInTimeBuilder's private encodedId field, used to overwrite the id
     * in place.
     */
    public static final Field ENCODED_ID_FIELD = ReflectionUtil
            .findField(PointInTimeBuilder.class, "encodedId");
    public static final String PIT_ID_ERROR_MESSAGE =
            "The pit_id should have been created with the /siren/_pit REST endpoint";

    private PitIds() {
    }

    // Prefixes the PIT id with the Base64 encoded original indices
    public static String encode(String pitId, String[] originalIndices) throws IOException {
        try (BytesStreamOutput out = new BytesStreamOutput()) {
            out.writeStringArray(originalIndices);
            // The URL-safe alphabet and its = padding contain no #, so the first # in the result
            // always ends the prefix.
            String indices64 = Base64.getUrlEncoder().encodeToString(BytesReference.toBytes(out.bytes()));
            return indices64 + SEPARATOR + pitId;
        }
    }

    public static String[] extractIndices(PointInTimeBuilder pitIdBuilder) throws IOException {
        final String pitId = pitIdBuilder.getEncodedId();
        final String[] parts = splitPitId(pitId);
        // After this call the builder holds only the inner id, so a second call on the same
        // builder would split that inner id instead.
        ReflectionUtil.setFieldValue(ENCODED_ID_FIELD, pitIdBuilder, parts[1]);
        return readIndices(pitId, parts[0]);
    }

    public static SearchContextId decodeContextId(NamedWriteableRegistry registry, String pitId) {
        final String[] parts = splitPitId(pitId);
        // Decodes only the inner id as an Elasticsearch search context id; the index prefix is
        // ignored.
        return SearchContextId.decode(registry, parts[1]);
    }

    public static String[] decodeIndices(String pitId) throws IOException {
        final String[] parts = splitPitId(pitId);
        return readIndices(pitId, parts[0]);
    }

    private static String[] readIndices(String pitId, String extra) throws IOException {
        final ByteBuffer byteBuffer;
        try {
            // Bad Base64 is reported along with the whole id, while errors from reading the string
            // array propagate as the stream throws them.
            byteBuffer = ByteBuffer.wrap(Base64.getUrlDecoder().decode(extra));
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid id: [" + pitId + "]", e);
        }
        try (StreamInput in = new ByteBufferStreamInput(byteBuffer)) {
            return in.readStringArray();
        }
    }

    private static String[] splitPitId(String pitId) {
        // A limit of 2 splits at the first # only, so "p#x#y" gives p and x#y; an id with no # is
        // rejected.
        final String[] parts = pitId.split(SEPARATOR, 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("The pit_id should have been created with the /siren/_pit REST endpoint");
        }
        return parts;
    }


}
