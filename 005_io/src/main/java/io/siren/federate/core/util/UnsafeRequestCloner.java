/*
 * Copies a search request by serializing it into an UnsafeStreams output stream and deserializing
 * a new SearchRequest from that same stream's input view, wrapping I/O failures in
 * PlannerException.
 */
package io.siren.federate.core.util;

import io.siren.federate.core.planner.PlannerException;

import java.io.IOException;
import java.lang.reflect.Field;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.io.stream.NamedWriteableAwareStreamInput;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.StreamInput;

import sun.misc.Unsafe;

public final class UnsafeRequestCloner implements SearchRequestCloner {

  private final NamedWriteableRegistry registry;
  private static final int BUFFER_SIZE = 2048;
  private final Unsafe unsafe;

  public UnsafeRequestCloner(NamedWriteableRegistry namedWriteableRegistry) throws
      NoSuchFieldException, IllegalAccessException {
    registry = namedWriteableRegistry;
    // Reading the theUnsafe singleton can throw NoSuchFieldException or IllegalAccessException,
    // which SearchRequestCloner.create catches to fall back.
    Field f = Unsafe.class.getDeclaredField("theUnsafe");
    f.setAccessible(true);
    unsafe = (Unsafe) f.get(null);
  }

  @Override
  public final SearchRequest cloneRequest(SearchRequest searchRequest) {
    try (UnsafeStreams.UnsafeOutputStream out = new UnsafeStreams.UnsafeOutputStream(unsafe, BUFFER_SIZE)) {
      searchRequest.writeTo(out);
      SearchRequest request = null;
      // The input is opened and read inside the output's try block, so the output is still open
      // while the copy is built from it.
      try (StreamInput in = new NamedWriteableAwareStreamInput(out.toInput(), registry)) {
        request = new SearchRequest(in);
      }
      return request;
    } catch (IOException e) {
      throw new PlannerException("Error while cloning the search request", e);
    }
  }

}
