/*
 * Caches field-capabilities lookups per concrete index and field, storing a future so that callers
 * of one key share one in-flight request. On a miss, the loader sends an asynchronous field-caps
 * request and returns its future at once. The listener completes that future. It also removes the
 * key again when the request fails or the answer lacks exactly one capability entry for the field,
 * so those outcomes are fetched afresh on the next call. Keys also include an optional runtime
 * field definition and the security headers gathered for the index, so callers with different
 * header sets get separate entries.
 */
package io.siren.federate.core.planner.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;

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

import io.siren.federate.core.planner.aqp.cache.api.FieldCapsCache;
import io.siren.federate.core.planner.elasticsearch.IndexSecurityHeaders;

@ThreadSafe
public final class LoadingFieldCapsCache implements FieldCapsCache {

  /**
   * Values are futures, so a reader may get one that is still pending or that has completed
   * exceptionally.
   */
  private final LoadingCache<FieldCapsKey, CompletableFuture<FieldCapabilitiesResponse>> cache;
  private final IndexSecurityHeaders indexHeaders;

  public LoadingFieldCapsCache(Client client, Settings settings,
                               ThreadPool threadPool,
                               ClusterService clusterService,
                               IndexNameExpressionResolver indexNameExpressionResolver) {
    this.indexHeaders = new IndexSecurityHeaders(threadPool, clusterService, indexNameExpressionResolver);
    this.cache = CacheBuilder.newBuilder()
        .maximumSize(FieldMetadataCacheService.MAXIMUM_SIZE_SETTING.get(settings))
        .recordStats()
        .build(
            new CacheLoader<FieldCapsKey, CompletableFuture<FieldCapabilitiesResponse>>() {
              @Override
              public CompletableFuture<FieldCapabilitiesResponse> load(FieldCapsKey key) {
                CompletableFuture<FieldCapabilitiesResponse> actionFieldCapabilities = new CompletableFuture<>();
                client.fieldCaps(key.toRequest(), new ActionListener<>() {
                  @Override
                  public void onFailure(Exception e) {
                    // The key is removed before the future fails, so the next getFieldCaps for it
                    // issues a new request instead of reusing the failed future. Callers already
                    // holding this future still see the exception.
                    cache.invalidate(key);
                    actionFieldCapabilities.completeExceptionally(e);
                  }

                  @Override
                  public void onResponse(FieldCapabilitiesResponse response) {
                    // Starts false, so if reading the response throws, the entry is kept and the
                    // finally block still completes the future with the response.
                    boolean isEmpty = false;
                    try {
                      // A response without exactly one capability entry for the field is not kept in the cache.
                      isEmpty = !response.get().containsKey(key.fieldName) || response.get().get(key.fieldName).size() != 1;
                    } finally {
                      // The returned future is completed even if the check above fails.
                      actionFieldCapabilities.complete(response);
                      // The future is completed before the key is removed, so callers already
                      // waiting get the response even when it is not kept.
                      if (isEmpty) {
                        cache.invalidate(key);
                      }
                    }
                  }
                });
                return actionFieldCapabilities;
              }
            });
  }

  @Override
  public CompletableFuture<FieldCapabilitiesResponse> getFieldCaps(String concreteIndex,
                                                                   String field,
                                                                   Object rtObject) {
    // A fresh set is made per call; indexHeaders fills it for this index, and it becomes part of
    // the key.
    Set<String> securityHeaders = new HashSet<>();
    indexHeaders.addIndexHeaders(securityHeaders, concreteIndex);
    // On a miss, getUnchecked runs the loader, which only starts the request and does not wait for
    // its response.
    return cache.getUnchecked(new FieldCapsKey(concreteIndex, field, rtObject, securityHeaders));
  }

  @Override
  public CacheStats getStats() {
    return cache.stats();
  }

  @Override
  public long getSize() {
    return cache.size();
  }

  @Override
  public void invalidateAll() {
    cache.invalidateAll();
  }

  @Override
  public void cleanUp() {
    cache.cleanUp();
  }

  @Override
  public void invalidateIndices(String... indices) {
    // Duplicate names collapse in the set, and an empty argument list removes nothing.
    Set<String> indexNames = Arrays.stream(indices).collect(Collectors.toSet());
    // Walks every cached key, so the cost grows with the cache size rather than with the number of
    // indices given.
    cache.asMap().forEach((key, future) -> {
      if (indexNames.contains(key.index)) {
        cache.invalidate(key);
      }
    });
  }

  /**
   * Equality covers all four parts. Index and field must be non-null because equals calls equals
   * on them directly, while the runtime field and the headers may be null.
   */
  private static class FieldCapsKey {
    private final String index;
    private final String fieldName;
    private final Object runtimeField;
    private final Set<String> securityHeaders;

    private FieldCapsKey(String index, String fieldName, Object runtimeField, Set<String> securityHeaders) {
      this.index = index;
      this.fieldName = fieldName;
      this.runtimeField = runtimeField;
      this.securityHeaders = securityHeaders;
    }

    FieldCapabilitiesRequest toRequest() {
      // Without a runtime field, the request asks only for the mapped field. LENIENT_EXPAND_OPEN
      // lets an unavailable index be ignored instead of failing the request.
      if (runtimeField == null) {
        return new FieldCapabilitiesRequest()
            .indices(index)
            .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
            .fields(fieldName);
      }
      // The runtime definition is registered under the requested field name, so the returned
      // capabilities describe that runtime field.
      return new FieldCapabilitiesRequest()
          .runtimeFields(Map.of(fieldName, runtimeField))
          .indices(index)
          .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
          .fields(fieldName);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      FieldCapsKey that = (FieldCapsKey) o;
      return index.equals(that.index)
          && fieldName.equals(that.fieldName)
          && Objects.equals(runtimeField, that.runtimeField)
          && Objects.equals(securityHeaders, that.securityHeaders);
    }

    @Override
    public int hashCode() {
      return Objects.hash(index, fieldName, runtimeField, securityHeaders);
    }
  }
}
