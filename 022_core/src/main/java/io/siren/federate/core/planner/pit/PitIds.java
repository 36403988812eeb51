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
 * Utility methods to handle Point In Time ids.
 *
 */
public class PitIds {

    /**
     * Field that contains the encoded PitId (it is immutable in {@link PointInTimeBuilder}).
     */
    public static final Field ENCODED_ID_FIELD = ReflectionUtil.getField(PointInTimeBuilder.class, "encodedId");

	/**
	 * Separator between the different elements of a Pit ID.
	 */
	public static final String SEPARATOR = "#";

	/**
	 * Error message when the format of the pit_id is not what is expected.
	 */
	public static final String INVALID_PIT_MESSAGE = "The pit_id should have been created with the /siren/_pit REST endpoint";

	/**
	 * Prevent instantiation.
	 */
	private PitIds() {
	}

	/**
	 * Encodes a PitId for sending it to the client.
	 *
	 * @param pitId original PitId (encoded {@link SearchContextId})
	 * @param originalIndices original indices used to create the PitId
	 * @return encoded version of the pitId
	 */
	public static String encodePit(final String pitId, final String[] originalIndices) {
		// Encoded form is Base64url(serialized index array) + "#" + pitId. For indices ["a","b"]
		// the result is "<base64 of the array>#<pitId>".
		try (BytesStreamOutput contextOut = new BytesStreamOutput()) {
			contextOut.writeStringArray(originalIndices);
			// The URL-safe alphabet uses only letters, digits, '-', '_' and '=', so it never
			// contains the "#" separator and the first "#" always ends the indices part.
			final String indices64 = Base64.getUrlEncoder().encodeToString(BytesReference.toBytes(contextOut.bytes()));
			return indices64 + SEPARATOR + pitId;
		} catch (IOException e) {
			throw new ElasticsearchException("Failed to serialize the PIT", e);
		}
	}

	/**
	 * Extracts the original indices from a {@link PointInTimeBuilder}.
	 *
	 * @param pitIdBuilder the {@link PointInTimeBuilder} with the encoded PIT
	 * @return original indices array
	 * @throws IOException IO exceptions during decoding
	 */
	public static String[] extractIndices(final PointInTimeBuilder pitIdBuilder) throws IOException {
		final String pitId = pitIdBuilder.getEncodedId();
		final String[] parts = splitPitId(pitId);
        // The builder's encodedId is final, so reflection replaces it with the bare search-context
        // part. From here on the builder holds the id without the indices prefix.
        ReflectionUtil.setField(ENCODED_ID_FIELD, pitIdBuilder, parts[1]);
		// The full prefixed id is passed only so decoding errors can quote it.
		return decodeIndexArray(pitId, parts[0]);
	}

	/**
	 * Extracts and decodes the {@link SearchContextId} in a PitId.
	 *
	 * @param registry used to decode the {@link SearchContextId}
	 * @param pitId PitId to decode
	 * @return decoded PitId
	 */
	public static SearchContextId decodeSearchContextId(final NamedWriteableRegistry registry, final String pitId) {
		final String[] parts = splitPitId(pitId);
		return SearchContextId.decode(registry, parts[1]);
	}

	/**
	 * Extracts the indices in the PitId.
	 *
	 * @param pitId PitId to decode
	 * @return decoded array of index name
	 * @throws IOException IO exceptions during decoding
	 */
	public static String[] decodeIndices(final String pitId) throws IOException {
		final String[] parts = splitPitId(pitId);
		return decodeIndexArray(pitId, parts[0]);
	}

	/**
	 * Checks if the pitId is valid.
	 *
	 * @param pitId the pit to check
	 * @return true if the pit is valid.
	 */
	public static boolean isValidPit(final String pitId) {
		// A null or empty id throws instead of returning false.
		if (Strings.isNullOrEmpty(pitId)) {
			throw new ElasticsearchException("Point in time id is not valid");
		}

		// With no limit this splits on every "#" and drops trailing empty parts. "a#" gives one
		// part and "a#b#c" gives three, so both return false here.
		final String[] parts = pitId.split(SEPARATOR);
		if (parts.length != 2) {
			return false;
		}

		return true;
	}

	/**
	 * Parses the pit into its different parts (before decoding).
	 *
	 * @param pitId pit to decode
	 * @return decoded parts
	 * @throws IOException IO exceptions during decoding
	 */
	public static PitIdParts parsePit(final String pitId) throws IOException {
		final String[] parts = splitPitId(pitId);
		return new PitIdParts(decodeIndexArray(pitId, parts[0]), parts[1]);
	}

	/**
	 * Decodes a serialized index array.
	 *
	 * @param pitId complete pitId (for error messages)
	 * @param b64ContextPart the serialized index array
	 * @return deserialized index array
	 * @throws IOException  IO exceptions during decoding
	 */
	private static String[] decodeIndexArray(final String pitId, final String b64ContextPart) throws IOException {
		final ByteBuffer byteBuffer;
		try {
			// A malformed Base64 part becomes an IllegalArgumentException that quotes the whole
			// id. Failures while reading the array surface as IOException.
			byteBuffer = ByteBuffer.wrap(Base64.getUrlDecoder().decode(b64ContextPart));
		} catch (Exception e) {
			throw new IllegalArgumentException("invalid id: [" + pitId + "]", e);
		}
		try (StreamInput in = new ByteBufferStreamInput(byteBuffer)) {
			return in.readStringArray();
		}
	}

	/**
	 * Splits the PitId into its different components.
	 *
	 * @param pitId pitId to decode
	 * @return the PitId parts
	 */
	private static String[] splitPitId(String pitId) {
		// Limit 2 splits only at the first "#". "a#b#c" gives ["a", "b#c"], so any later "#" stays
		// in the search-context part.
		final String[] parts = pitId.split(SEPARATOR, 2);
		if (parts.length != 2) {
			throw new IllegalArgumentException(INVALID_PIT_MESSAGE);
		}
		return parts;
	}


    /**
     * Contains the decoded parts of the PitId.
     * @param indices decoded index array
     * @param searchContextPart encoded search contexts
     */
    public static record PitIdParts(String[] indices, String searchContextPart) {
    }


}
