/*
 * Holds field capabilities keyed by index name and then field name, and converts them into a
 * FieldCapabilitiesResponse by writing wire-format bytes and reading them back through that
 * response's readFrom. getIndexResponse rebuilds that response on every call and uses reflection
 * inside a privileged block to take one per-index entry from its private list. writeTo and
 * readFrom serialize only the nested map, and they mirror each other.
 */
package io.siren.federate.connector.transport;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesAction;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesIndexResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class VirtualFieldCapabilitiesResponse extends ActionResponse {

	/**
	 * Replaced wholesale by readFrom; the one-argument constructor stores the given map without
	 * copying it.
	 */
	private Map<String, Map<String, FieldCapabilities>> capabilities;

	public VirtualFieldCapabilitiesResponse() {
		capabilities = new HashMap<>();
	}

	public VirtualFieldCapabilitiesResponse(final Map<String, Map<String, FieldCapabilities>> responseMap) {
		this.capabilities = responseMap;
	}

	@SuppressWarnings("unchecked")
	public FieldCapabilitiesResponse toResponse() throws IOException {
		final FieldCapabilitiesResponse response = FieldCapabilitiesAction.INSTANCE.newResponse();

		final BytesStreamOutput out = new BytesStreamOutput();
		// The base header, then the nested map, then the per-index section, is the order
		// toResponse writes, and the response's readFrom must consume the bytes in that order.
		super.writeTo(out);
		out.writeMap(capabilities, StreamOutput::writeString, (stream, responseMap) -> {
			writeCapabilities(stream, responseMap);
		});

		// write the per-index responses
		out.writeVInt(capabilities.size());
		for (final Entry<String, Map<String, FieldCapabilities>> entry : capabilities.entrySet()) {
			final String indexName = entry.getKey();
			out.writeString(indexName);
			out.writeMap(capabilities.get(indexName), StreamOutput::writeString, (stream, ffc) -> ffc.write(stream));
		}
		
		out.flush();
		response.readFrom(out.bytes().streamInput());

		return response;
	}

	public FieldCapabilitiesIndexResponse getIndexResponse(final int index) {
		// The caller must hold SpecialPermission before the privileged block, which is needed for
		// setAccessible under a security manager.
		SpecialPermission.check();
		return AccessController.doPrivileged((PrivilegedAction<FieldCapabilitiesIndexResponse>) () -> {

			try {
				final FieldCapabilitiesResponse response = toResponse();
				// The private field indexResponses is read reflectively; index is a position in
				// that list, and an out-of-range value throws IndexOutOfBoundsException, which
				// this catch does not wrap.
				final Field indexResponsesField = FieldCapabilitiesResponse.class.getDeclaredField("indexResponses");
				indexResponsesField.setAccessible(true);
				@SuppressWarnings("unchecked")
				final List<FieldCapabilitiesIndexResponse> indexResponses = (List<FieldCapabilitiesIndexResponse>) indexResponsesField
						.get(response);
				return indexResponses.get(index);

			} catch (NoSuchFieldException | IllegalAccessException | IOException e) {
				throw new ElasticsearchException("Could not retrieve field capabilities for virtual index at {}.", e, index);
			}

		});
	}

	private static void writeCapabilities(final StreamOutput out, final Map<String, FieldCapabilities> capabilities)
			throws IOException {
		out.writeMap(capabilities, StreamOutput::writeString, (stream, capabilities1) -> capabilities1.write(stream));
	}

	private static Map<String, FieldCapabilities> readCapabilities(final StreamInput in) throws IOException {
		// Each field's capabilities are rebuilt through the FieldCapabilities constructor that
		// takes a StreamInput.
		return in.readMap(StreamInput::readString, FieldCapabilities::new);
	}

	@Override
	public void readFrom(final StreamInput in) throws IOException {
		super.readFrom(in);
		// Reads the two-level map in the same key and value order that writeTo writes it.
		capabilities = in.readMap(StreamInput::readString, VirtualFieldCapabilitiesResponse::readCapabilities);
	}

	@Override
	public void writeTo(final StreamOutput out) throws IOException {
		super.writeTo(out);
		out.writeMap(capabilities, StreamOutput::writeString, (stream, responseMap) -> {
			writeCapabilities(stream, responseMap);
		});
	}

}
