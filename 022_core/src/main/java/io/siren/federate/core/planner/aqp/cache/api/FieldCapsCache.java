package io.siren.federate.core.planner.aqp.cache.api;

import com.google.common.cache.CacheStats;

import java.util.concurrent.CompletableFuture;

import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;

/**
 * A cache of field capabilities, keyed by concrete index and field.
 */
public interface FieldCapsCache {

  /**
   * Returns the capabilities of the field in the index; the runtime field definition may be null.
   */
  CompletableFuture<FieldCapabilitiesResponse> getFieldCaps(String concreteIndex, String field, Object rtObject);

  CacheStats getStats();

  long getSize();

  void invalidateAll();

  void cleanUp();

  /**
   * Drops the entries of the given indices.
   */
  void invalidateIndices(String... indices);
}
