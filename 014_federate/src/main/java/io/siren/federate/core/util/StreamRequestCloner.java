/*
 * Clones a search request by serializing it into an in-memory byte array and deserializing a new
 * SearchRequest from those bytes, reading through NamedWriteableAwareStreamInput so polymorphic
 * parts resolve via the registry. An IOException in either phase becomes a PlannerException.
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

public final class StreamRequestCloner implements SearchRequestCloner {
  private final NamedWriteableRegistry registry;

  /**
   * Starting capacity only; the ByteArrayOutputStream grows as needed.
   */
  private static final int INITIAL_BUFFER_SIZE = 1024;

  public StreamRequestCloner(NamedWriteableRegistry namedWriteableRegistry) {
    registry = namedWriteableRegistry;
  }

  @Override
  public final SearchRequest cloneRequest(SearchRequest searchRequest) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE);
    // Writing finishes in its own block, so the byte array is complete before any reading starts.
    try (OutputStreamStreamOutput out = new OutputStreamStreamOutput(baos)) {
      searchRequest.writeTo(out);
    } catch (IOException e) {
      throw new PlannerException("Error while cloning the search request", e);
    }
    try {
      try (StreamInput wrapped =
          new NamedWriteableAwareStreamInput(
              new InputStreamStreamInput(new ByteArrayInputStream(baos.toByteArray()), baos.size()),
              registry)) {
        return new SearchRequest(wrapped);
      }
    } catch (IOException e) {
      throw new PlannerException("Error while cloning the search request", e);
    }
  }
}
