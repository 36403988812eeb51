/*
 * Clones a search request through native memory allocated with sun.misc.Unsafe: the request is
 * written into an UnsafeBytesOutput, read back from the same memory as a new SearchRequest, and
 * the memory is freed when the output closes.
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

  private static final int INITIAL_BUFFER_SIZE = 2048;
  private final Unsafe unsafe;

  public UnsafeRequestCloner(NamedWriteableRegistry namedWriteableRegistry)
      throws NoSuchFieldException, IllegalAccessException {
    registry = namedWriteableRegistry;

    // The static instance field is read reflectively; a failure propagates out of the constructor
    // so SearchRequestCloner.create can fall back.
    Field f = Unsafe.class.getDeclaredField("theUnsafe");
    f.setAccessible(true);
    unsafe = (Unsafe) f.get(null);
  }

  @Override
  public SearchRequest cloneRequest(SearchRequest searchRequest) {
    try (UnsafeStreams.UnsafeBytesOutput out =
        new UnsafeStreams.UnsafeBytesOutput(unsafe, INITIAL_BUFFER_SIZE)) {
      searchRequest.writeTo(out);
      // Reading stays inside the output's try block because closing the output frees the memory
      // the input reads from.
      try (StreamInput wrapped = new NamedWriteableAwareStreamInput(out.toInput(), registry)) {
        return new SearchRequest(wrapped);
      }
    } catch (IOException e) {
      throw new PlannerException("Error while cloning the search request", e);
    }
  }
}
