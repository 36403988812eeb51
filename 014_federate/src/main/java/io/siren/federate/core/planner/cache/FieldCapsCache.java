/*
 * Caches field-capabilities lookups made through the cluster client, one entry per concrete index,
 * field, optional runtime field definition and set of DLS/FLS headers gathered for the current
 * caller. The cached value is a future, so callers asking for the same key while a request is
 * running share that one request. The loader sends the request asynchronously and returns the
 * future at once. When the request fails, or the response does not hold exactly one entry for the
 * field, the key is invalidated once the future completes, so only such single-entry answers stay
 * cached. Entries can also be dropped by index name.
 */
package io.siren.federate.core.planner.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;

import io.siren.federate.core.planner.elasticsearch.DlsFlsHeaders;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.concurrent.ThreadSafe;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;

@ThreadSafe
public final class FieldCapsCache {
  /**
   * Holding the future rather than the response lets a second caller wait on the load already in
   * progress instead of sending another request.
   */
  private final LoadingCache<FieldCapsKey, CompletableFuture<FieldCapabilitiesResponse>> cache;
  private final DlsFlsHeaders headerResolver;

  public FieldCapsCache(
      final Client client,
      final Settings settings,
      final ThreadPool threadPool,
      final ClusterService clusterService,
      final IndexNameExpressionResolver indexNameExpressionResolver) {
    // Resolves the DLS/FLS headers that become part of each cache key
    headerResolver = new DlsFlsHeaders(threadPool, clusterService, indexNameExpressionResolver);
    // The size limit is read once here from a final node setting, and recordStats is needed for
    // stats() to return counts.
    cache =
        CacheBuilder.newBuilder()
            .maximumSize(FieldCapsCacheService.maximumSize.get(settings))
            .recordStats()
            .build(
                new CacheLoader<FieldCapsKey, CompletableFuture<FieldCapabilitiesResponse>>() {
                  @Override
                  public CompletableFuture<FieldCapabilitiesResponse> load(
                      final FieldCapsKey key) {
                    // Returned before any response arrives, so load never blocks the thread
                    // calling fieldCaps.
                    final CompletableFuture<FieldCapabilitiesResponse> actionFieldCapabilities =
                        new CompletableFuture<>();

                    client.fieldCaps(
                        key.toRequest(),
                        new ActionListener<>() {
                          @Override
                          public void onResponse(final FieldCapabilitiesResponse response) {
                            // Starts false so that if reading the response throws, the finally
                            // block still completes the future and leaves the entry cached.
                            boolean isEmpty = false;
                            try {
                              isEmpty =
                                  !(response.get().containsKey(key.field))
                                      || (response.get().get(key.field).size() != 1);
                            } finally {
                              // Completing before invalidating means callers already holding this
                              // future still get the response. For example, if the field is
                              // absent, isEmpty is true, waiters receive the response, and the
                              // next fieldCaps call for that key sends a fresh request.
                              actionFieldCapabilities.complete(response);
                              if (isEmpty) {
                                // Do not cache empty elements
                                cache.invalidate(key);
                              }
                            }
                          }

                          @Override
                          public void onFailure(final Exception e) {
                            // A failed future is not kept, so the next lookup asks again.
                            actionFieldCapabilities.completeExceptionally(e);
                            cache.invalidate(key);
                          }
                        });
                    return actionFieldCapabilities;
                  }
                });
  }

  /**
   * Returns the field capabilities of a field in an index, cached per index, field, runtime
   * field definition and DLS/FLS headers.
   *
   * @return Never null. A future completed with the field capabilities response.
   */
  public CompletableFuture<FieldCapabilitiesResponse> fieldCaps(
      final String concreteIndex,
      final String field,
      final Object rtObject) {
    // The header set is part of key equality, so callers whose collected headers differ get
    // separate entries and never share a response.
    final Set<String> headers = new HashSet<>();

    // collect dlsfls headers and add them to the cache key
    headerResolver.collectHeaders(headers, concreteIndex);

    // A loader exception surfaces here wrapped as an unchecked exception; request failures instead
    // arrive through the returned future.
    return cache.getUnchecked(new FieldCapsKey(concreteIndex, field, rtObject, headers));
  }

  /** Access statistics. */
  public CacheStats stats() {
    return cache.stats();
  }

  /** Clears the cache. */
  public void invalidateAll() {
    cache.invalidateAll();
  }

  public void cleanUp() {
    cache.cleanUp();
  }

  /**
   * Matches exact index names against each key's index; with no names given nothing is removed.
   */
  public void invalidateIndices(final String... indexNames) {
    final Set<String> indexNamesSet = Arrays.stream(indexNames).collect(Collectors.toSet());

    cache.asMap().forEach((key, value) -> {
      if (indexNamesSet.contains(key.index)) {
        cache.invalidate(key);
      }
    });
  }

  /**
   * Immutable value type whose equality covers all four fields, so the same field with another
   * runtime definition or header set is a separate entry.
   */
  private static class FieldCapsKey {

    private final String index;
    private final String field;
    private final Object runtimeObject;
    private final Set<String> securityFilters;

    private FieldCapsKey(
        final String concreteIndex,
        final String field,
        final Object rtObject,
        final Set<String> securityFilters) {
      super();
      this.index = concreteIndex;
      this.field = field;
      this.runtimeObject = rtObject;
      this.securityFilters = securityFilters;
    }

    /**
     * Builds a one-index, one-field request; lenient expand-open options keep a missing or closed
     * index from failing it.
     */
    FieldCapabilitiesRequest toRequest() {

      if (runtimeObject == null) {

        return new FieldCapabilitiesRequest()
            .indices(new String[] {index})
            .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
            .fields(new String[] {field});
      }

      // With a runtime definition, it is sent under the field's own name so the capabilities
      // describe the field as defined at query time.
      return new FieldCapabilitiesRequest()
          .runtimeFields(Map.of(field, runtimeObject))
          .indices(new String[] {index})
          .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
          .fields(new String[] {field});
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      FieldCapsKey that = (FieldCapsKey) o;
      // Index and field are dereferenced and must be non-null; the runtime object and filter set
      // may be null.
      return index.equals(that.index)
          && field.equals(that.field)
          && Objects.equals(runtimeObject, that.runtimeObject)
          && Objects.equals(securityFilters, that.securityFilters);
    }

    @Override
    public int hashCode() {
      return Objects.hash(index, field, runtimeObject, securityFilters);
    }
  }
}
