/*
 * Deduplicates and caches asynchronous field-capabilities lookups for one field of one concrete
 * index. getFieldCapabilities builds a key from the index, the field, an optional runtime field
 * definition and a set of headers that IndexSecurityHeaders adds for that index. A Guava loading
 * cache maps each key to a CompletableFuture, so concurrent callers with equal keys share one
 * request that is still in flight. The loader sends the request through the client and completes
 * the future from the listener. A response that does not give exactly one entry for the field is
 * evicted, as is any failure, so the next call asks again; invalidateIndices drops every key of
 * the given indices.
 */
package io.siren.federate.core.planner.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;

import io.siren.federate.core.planner.elasticsearch.IndexSecurityHeaders;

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

/**
 * A cache for field capabilities.
 * <p>
 * It makes sure:
 * 1) if field capabilities are equivalent, they would be deduplicated and to-be-requested only once.
 */
@ThreadSafe
public final class FieldCapabilitiesCache {
    /**
     * Cached field caps.
     * Exposed for stats purpose.
     */
    private final LoadingCache<
        FieldCapsCacheKey,
        CompletableFuture<FieldCapabilitiesResponse>
    > cache;

    // Resolver for computing the security header for a index, used in the cache key.
    private final IndexSecurityHeaders indexFieldResolver;

    /**
     * The size bound comes from FieldMetadataCacheService.MAXIMUM_SIZE_SETTING; with a bound of 0,
     * Guava evicts each entry right after it loads, so callers no longer share a request.
     */
    public FieldCapabilitiesCache(
        Client client,
        Settings settings,
        ThreadPool threadPool,
        ClusterService clusterService,
        IndexNameExpressionResolver indexNameExpressionResolver
    ) {
        this.indexFieldResolver =
            new IndexSecurityHeaders(
                threadPool,
                clusterService,
                indexNameExpressionResolver
            );

        this.cache =
            CacheBuilder
                .newBuilder()
                .maximumSize(
                    FieldMetadataCacheService.MAXIMUM_SIZE_SETTING.get(settings)
                )
                .recordStats()
                .build(
                    new CacheLoader<FieldCapsCacheKey, CompletableFuture<FieldCapabilitiesResponse>>() {
                        // Starts the request and returns at once with an uncompleted future; the
                        // cache stores that future, so callers arriving while the request is in
                        // flight receive the same object instead of issuing a second request.
                        public CompletableFuture<FieldCapabilitiesResponse> loadCapabilities(
                            FieldCapsCacheKey builder
                        ) {

                            CompletableFuture<FieldCapabilitiesResponse> actionFieldCapabilities =
                                new CompletableFuture<>();

                            client.fieldCaps(
                                builder.toFieldCapsRequest(),
                                new ActionListener<>() {
                                    @Override
                                    public void onResponse(
                                        FieldCapabilitiesResponse response
                                    ) {
                                        // Starts false so that, if reading the response map
                                        // throws, the finally block still completes the future and
                                        // the entry stays cached.
                                        boolean isEmpty = false;
                                        try {
                                            // The entry is kept only when the field is present and
                                            // its map has exactly one entry; a missing field, or a
                                            // field whose map has two entries, sets isEmpty to
                                            // true.
                                            isEmpty =
                                                !response
                                                    .get()
                                                    .containsKey(
                                                        builder.fieldName
                                                    ) ||
                                                response
                                                        .get()
                                                        .get(builder.fieldName)
                                                        .size() !=
                                                1;
                                        } finally {
                                            // Complete the future
                                            actionFieldCapabilities.complete(
                                                response
                                            );
                                            // Remove the empty entries from the cache
                                            if (isEmpty) {
                                                // The future is completed before invalidation, so
                                                // callers already holding it still see this
                                                // response; only later calls miss and issue a fresh
                                                // request.
                                                cache.invalidate(builder);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Exception e) {
                                        // Remove the entry from the cache
                                        cache.invalidate(builder);
                                        // Invalidation comes before the failure is propagated, so
                                        // a caller that retries from its failure handler triggers
                                        // a new load rather than getting this failed future back.
                                        actionFieldCapabilities.completeExceptionally(
                                            e
                                        );
                                    }
                                }
                            );
                            return actionFieldCapabilities;
                        }

                        public CompletableFuture<FieldCapabilitiesResponse> load(
                            FieldCapsCacheKey key
                        ) throws Exception {
                            return loadCapabilities(key);
                        }
                    }
                );
    }

    /**
     * Gets field capabilities on the given index and field, optionally with a runtime field definition.
     */
    public CompletableFuture<FieldCapabilitiesResponse> getFieldCapabilities(
        String concreteIndex,
        String field,
        Object caps
    ) {
        // addIndexHeaders fills this set for the index, and the set becomes part of the key's
        // equality.
        Set<String> headers = new HashSet<>();
        indexFieldResolver.addIndexHeaders(headers, concreteIndex);
        // getUnchecked returns the cached future or runs the loader; because the header set is in
        // the key, the same index and field requested with different headers are loaded and cached
        // separately.
        return this.cache.getUnchecked(
                new FieldCapsCacheKey(concreteIndex, field, caps, headers)
            );
    }

    /**
     * Counters exist because of recordStats; a hit means an existing future was reused, and that
     * future may still be pending.
     */
    public CacheStats getStats() {
        return cache.stats();
    }

    public long size() {
        return cache.size();
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }

    public void cleanUp() {
        cache.cleanUp();
    }

    /**
     * Drops every entry whose index name is one of the given names, whatever its field, runtime
     * definition or headers; for example invalidateIndices("a") removes keys (a, f1, ...) and (a,
     * f2, ...) but keeps (b, f1, ...). Names are matched exactly.
     */
    public void invalidateIndices(String... indexNames) {
        Set<String> indexNamesSet = Arrays
            .stream(indexNames)
            .collect(Collectors.toSet());

        // Invalidates while iterating the live map view; Guava's view allows this, and entries
        // added concurrently may or may not be visited.
        cache
            .asMap()
            .forEach((aKey, v) -> {
                if (indexNamesSet.contains(aKey.indexName)) {
                    cache.invalidate(aKey);
                }
            });
    }

    /**
     * Key for one lookup; equals and hashCode both cover all four fields and must keep listing the
     * same ones.
     */
    private static class FieldCapsCacheKey {
        private final String indexName;
        private final String fieldName;
        private final Object runtimeObject;
        private final Set<String> securityHeaders;

        private FieldCapsCacheKey(
            String concreteIndex,
            String field,
            Object rtObject,
            Set<String> dlsFls
        ) {
            this.indexName = concreteIndex;
            this.fieldName = field;
            this.runtimeObject = rtObject;
            this.securityHeaders = dlsFls;
        }

        /**
         * Without a runtime definition, the request uses LENIENT_EXPAND_OPEN indices options; with
         * one, the definition is sent as a runtime field under the requested field's name, and the
         * request keeps its default indices options.
         */
        FieldCapabilitiesRequest toFieldCapsRequest() {
            if (runtimeObject == null) {
                return new FieldCapabilitiesRequest(
                    ).indices(indexName)
                    .indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN)
                    .fields(fieldName);
            } else {
                return new FieldCapabilitiesRequest(
                    ).runtimeFields(Map.of(fieldName, runtimeObject))
                    .indices(indexName)
                    .fields(fieldName);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FieldCapsCacheKey that = (FieldCapsCacheKey) o;
            // indexName and fieldName must be non-null; runtimeObject may be null and is compared
            // with Objects.equals. Header sets compare by content, so insertion order does not
            // matter.
            return (
                indexName.equals(that.indexName) &&
                fieldName.equals(that.fieldName) &&
                Objects.equals(runtimeObject, that.runtimeObject) &&
                Objects.equals(securityHeaders, that.securityHeaders)
            );
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                indexName,
                fieldName,
                runtimeObject,
                securityHeaders
            );
        }
    }
}
