/*
 * Builds and parses point-in-time ids of the form base64url(serialized index names) + "#" + search
 * context id. encode writes the index names as a stream-serialized string array. The other methods
 * split the id at its first separator and decode the left part back into index names. The right
 * part is either passed to SearchContextId decoding or written back into a PointInTimeBuilder by
 * reflection.
 */
package io.siren.federate.core.planner.pit;

import io.siren.federate.core.util.Reflect;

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

public class PitIds {

	public static final String SEPARATOR = "#";
	/**
	 * A reflective handle on PointInTimeBuilder's encodedId field, which stripIndices overwrites.
	 */
	public static final Field ENCODED_ID_FIELD = Reflect.getField(PointInTimeBuilder.class, "encodedId");
	public static final String PIT_ID_HINT_MESSAGE = "The pit_id should have been created with the /siren/_pit REST endpoint";

	private PitIds() {
	}

	/**
	 * For indices ["a"] and scroll id "X", the result is the base64url text of the serialized
	 * array followed by "#X". The scroll id is appended unchanged.
	 */
	public static String encode(String scrollId, String[] originalIndices) throws IOException {
		try (BytesStreamOutput out = new BytesStreamOutput()) {
			out.writeStringArray(originalIndices);
			String indices64 = Base64.getUrlEncoder().encodeToString(BytesReference.toBytes(out.bytes()));
			return indices64 + SEPARATOR + scrollId;
		}
	}

	// replaces the encoded id of the builder with the plain search context id and returns the original indices
	public static String[] stripIndices(PointInTimeBuilder pitIdBuilder) throws IOException {
		final String pitId = pitIdBuilder.getEncodedId();
		String[] parts = splitPitId(pitId);
		// The builder is changed in place. Afterwards its encoded id is only the part after the
		// first separator, and the index names are returned separately.
		Reflect.getAndSetField(ENCODED_ID_FIELD, pitIdBuilder, parts[1]);
		return readIndices(pitId, parts[0]);
	}

	public static SearchContextId decodeContextId(NamedWriteableRegistry namedWriteableRegistry, String encodedContextId) {
		String[] parts = splitPitId(encodedContextId);
		return SearchContextId.decode(namedWriteableRegistry, parts[1]);
	}

	public static String[] decodeIndices(String encodedContextId) throws IOException {
		String[] parts = splitPitId(encodedContextId);
		return readIndices(encodedContextId, parts[0]);
	}

	public static boolean isValid(final String pitId) {
        // A null or empty id throws instead of returning false.
        if (Strings.isNullOrEmpty(pitId)) {
            throw new ElasticsearchException("Point in time id is not valid");
        }
        // Unlike splitPitId, this split has no limit. "a#b#c" gives three parts and is rejected
        // here. Trailing empty strings are dropped, so "a#" gives one part and returns false.
        return  pitId.split(PitIds.SEPARATOR).length == 2;
    }

	public static PitParts parseParts(String encodedContextId) throws IOException {
        final String[] parts = splitPitId(encodedContextId);
		return new PitParts(readIndices(encodedContextId, parts[0]), parts[1]);
	}

	public record PitParts(String[] indices, String searchId) {
		public String[] getIndices() {
			return indices;
		}

		public String getSearchId() {
			return searchId;
		}
	}

	private static String[] readIndices(String context, String extra) throws IOException {
		ByteBuffer byteBuffer;
		try {
			// Only Base64 decoding errors are rewrapped with the whole id. Read errors from
			// readStringArray propagate unchanged.
			byteBuffer = ByteBuffer.wrap(Base64.getUrlDecoder().decode(extra));
		} catch (Exception e) {
			throw new IllegalArgumentException("invalid id: [" + context + "]", e);
		}
		try (StreamInput in = new ByteBufferStreamInput(byteBuffer)) {
			return in.readStringArray();
		}
	}

	private static String[] splitPitId(String encodedContextId) {
		// The limit of 2 keeps any later "#" in the context id part, so "a#b#c" gives ["a",
		// "b#c"]. An id without "#" throws with the hint message.
		String[] parts = encodedContextId.split(SEPARATOR, 2);
		if (parts.length != 2) {
			throw new IllegalArgumentException(PIT_ID_HINT_MESSAGE);
		}
		return parts;
	}


}
