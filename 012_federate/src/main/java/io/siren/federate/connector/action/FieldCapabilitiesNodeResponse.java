/*
 * Carries field capabilities keyed by index name and then by field name between nodes, and
 * rebuilds an Elasticsearch FieldCapabilitiesResponse from them. readFrom and writeTo give the
 * node-to-node form of the nested map, encoding each entry through FieldCapability. toResponse
 * writes the map into a byte buffer and has a fresh FieldCapabilitiesResponse read that buffer
 * back. getIndexResponse then pulls one per-index entry out of the rebuilt response through
 * reflection.
 */
package io.siren.federate.connector.action;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesAction;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesIndexResponse;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * This class mimics the wire protocol of the `FieldCapabilitiesResponse`
 * class used in ES, so that such a response can be read from the
 * serialized fields of this one.
 */

public class FieldCapabilitiesNodeResponse extends ActionResponse {

  /**
   * Maps index name to field name to capability. readFrom replaces it, and the map-taking
   * constructor keeps the caller's map as given.
   */
  private Map<String, Map<String, FieldCapability>> capabilitiesByIndex;

  public FieldCapabilitiesNodeResponse() {
    this.capabilitiesByIndex = new HashMap<>();
  }

  public FieldCapabilitiesNodeResponse(Map<String, Map<String, FieldCapability>> responseMap) {
    this.capabilitiesByIndex = responseMap;
  }


  /**
   * Builds the response by serializing into a BytesStreamOutput and decoding with the target's
   * readFrom. The written order must therefore match what that readFrom consumes, starting with
   * the base ActionResponse fields.
   */
  public FieldCapabilitiesResponse toResponse() throws IOException {
    FieldCapabilitiesResponse response = FieldCapabilitiesAction.INSTANCE.newResponse();
    BytesStreamOutput out = new BytesStreamOutput();
    super.writeTo(out);
    out.writeMap(capabilitiesByIndex, StreamOutput::writeString, (valueOut, value) ->
      writeCapabilities(valueOut, (Map<String, FieldCapability>) value));

    out.writeVInt(this.capabilitiesByIndex.size());
    for (Map.Entry<String, Map<String, FieldCapability>> entry : this.capabilitiesByIndex.entrySet()) {
      String indexName = entry.getKey();
      out.writeString(indexName);
      out.writeMap(this.capabilitiesByIndex.get(indexName), StreamOutput::writeString, (valueOut, value)
        -> ((FieldCapability) value).writeTo(valueOut));
    }

    // Flushes before taking the bytes so the whole buffer is read back.
    out.flush();
    response.readFrom(out.bytes().streamInput());
    return response;
  }

  /**
   * Rebuilds the full response on every call, then returns the entry at position index of its
   * private indexResponses list. A position outside that list makes List.get throw an
   * IndexOutOfBoundsException, which the catch below does not cover.
   */
  public FieldCapabilitiesIndexResponse getIndexResponse(int index) throws IOException {
    SecurityManager sm = System.getSecurityManager();
    // Under a security manager, the caller must hold SpecialPermission before the privileged block
    // below performs reflection.
    if (sm != null) {
      sm.checkPermission(new SpecialPermission());
    }
    return AccessController.doPrivileged((PrivilegedAction<FieldCapabilitiesIndexResponse>) () -> {
      try {
        FieldCapabilitiesResponse response = toResponse();
        Field getIndexResponses = FieldCapabilitiesResponse.class.getDeclaredField("indexResponses");
        // indexResponses is a private field, so it is opened with setAccessible inside
        // doPrivileged.
        getIndexResponses.setAccessible(true);
        List<FieldCapabilitiesIndexResponse> indexResponses = (List<FieldCapabilitiesIndexResponse>)
          getIndexResponses.get(response);
        return indexResponses.get(index);
      } catch (NoSuchFieldException | IllegalAccessException | IOException e) {
        throw new ElasticsearchException("Could not retrieve field capabilities for virtual index at {}.", e, index);
      }
    });
  }



  private static void writeCapabilities(StreamOutput out, Map<String, FieldCapability> capabilitiesMap) throws IOException {
    out.writeMap(capabilitiesMap,
      StreamOutput::writeString,
      (valueOut, value) -> ((FieldCapability) value).writeTo(valueOut));
  }

  /**
   * Reads one inner field map, decoding each value with the FieldCapability stream constructor. It
   * mirrors writeCapabilities.
   */
  private static Map<String, FieldCapability> readCapabilities(StreamInput in) throws IOException {
    return in.readMap(StreamInput::readString, FieldCapability::new);
  }

  @Override
  public void readFrom(StreamInput in) throws IOException {
    super.readFrom(in);
    // Outer keys are index names, and each value is decoded by readCapabilities, the inverse of
    // writeTo below.
    this.capabilitiesByIndex = in.readMap(StreamInput::readString, FieldCapabilitiesNodeResponse::readCapabilities);
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    super.writeTo(out);
    out.writeMap(this.capabilitiesByIndex,
      StreamOutput::writeString,
      (valueOut, value) -> writeCapabilities(valueOut, (Map<String, FieldCapability>) value));
  }
}
