/*
 * Copies a search request by writing it to an in-memory byte array and reading a new SearchRequest
 * back from those bytes. Either I/O failure becomes a PlannerException.
 */
package io.siren.federate.core.util;

import io.siren.federate.core.planner.PlannerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.io.stream.InputStreamStreamInput;
import org.elasticsearch.common.io.stream.NamedWriteableAwareStreamInput;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.OutputStreamStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;

public final class SerializingRequestCloner implements SearchRequestCloner {

  private final NamedWriteableRegistry registry;
  /**
   * Starting capacity of the byte array; it grows as the request is written.
   */
  private static final int BUFFER_SIZE = 1024;

  public SerializingRequestCloner(NamedWriteableRegistry namedWriteableRegistry) {
    registry = namedWriteableRegistry;
  }

  @Override
  public final SearchRequest cloneRequest(SearchRequest searchRequest) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
    // Writing finishes and the output is closed before the bytes are read back.
    try (OutputStreamStreamOutput out = new OutputStreamStreamOutput(baos)) {
      searchRequest.writeTo(out);
    } catch (IOException e) {
      throw new PlannerException("Error while cloning the search request", e);
    }
    // The registry lets the reader rebuild named writeable parts of the request, which a plain
    // stream cannot resolve; the stream is told the exact byte count from baos.size().
    try (StreamInput in = new NamedWriteableAwareStreamInput(new InputStreamStreamInput(
        new ByteArrayInputStream(baos.toByteArray()), baos.size()), registry)) {
      return new SearchRequest(in);
    } catch (IOException e) {
      throw new PlannerException("Error while cloning the search request", e);
    }
  }

}
