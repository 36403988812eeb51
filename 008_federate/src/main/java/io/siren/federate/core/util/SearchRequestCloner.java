/*
 * Copies a SearchRequest by serializing it into an in-memory byte array and reading a new request
 * back from those bytes, so the objects in the copy are rebuilt rather than shared.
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

public final class SearchRequestCloner implements SearchRequestCloner2 {

  /**
   * Used on the read side to rebuild named writeables, such as queries inside the request; reading
   * fails if a needed entry is absent.
   */
  private final NamedWriteableRegistry registry;

  /**
   * Only the starting capacity; the output array grows as needed.
   */
  private static final int BUFFER_SIZE = 1024;

  public SearchRequestCloner(final NamedWriteableRegistry namedWriteableRegistry) {
    this.registry = namedWriteableRegistry;
  }

  @Override
  public final SearchRequest copy(final SearchRequest searchRequest) {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);
    try (final OutputStreamStreamOutput out = new OutputStreamStreamOutput(baos)) {
      searchRequest.writeTo(out);
    } catch (final IOException e) {
      // Errors while writing and while reading both surface as PlannerException.
      throw new PlannerException("Error while cloning the search request", e);
    }
    try (final StreamInput in = new NamedWriteableAwareStreamInput(
        new InputStreamStreamInput(new ByteArrayInputStream(baos.toByteArray()), baos.size()), registry)) {
      return new SearchRequest(in);
    } catch (final IOException e) {
      throw new PlannerException("Error while cloning the search request", e);
    }
  }

}
