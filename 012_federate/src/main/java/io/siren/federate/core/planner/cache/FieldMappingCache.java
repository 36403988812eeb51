package io.siren.federate.core.planner.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;

import io.siren.federate.core.planner.schema.IndexHeaderResolver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;
import java.util.concurrent.CompletableFuture;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * A cache of {@link GetFieldMappingsResponse} futures keyed by index, type, field and headers, instances can be obtained
 * from a {@link FieldMappingCacheService}.
 */
@ThreadSafe
public final class FieldMappingCache {
    /**
     * Values are futures, so the loader returns at once and concurrent callers for the same key
     * share one in-flight request.
     */
    private final LoadingCache<FieldMappingKey, CompletableFuture<GetFieldMappingsResponse>> cache;
    private final IndexHeaderResolver headerResolver;

    public FieldMappingCache(final Client client, final Settings settings, ThreadPool threadPool, ClusterService clusterService,
                             IndexNameExpressionResolver indexNameExpressionResolver) {
        this.headerResolver = new IndexHeaderResolver(threadPool, clusterService, indexNameExpressionResolver);
        // A maximum size of 0 evicts each entry right after loading, so every call fetches again.
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(FieldMappingCacheService.MAXIMUM_SIZE.get(settings))
                .recordStats()
                .build(new CacheLoader<FieldMappingKey, CompletableFuture<GetFieldMappingsResponse>>() {

                    private CompletableFuture<GetFieldMappingsResponse> fetch(final FieldMappingKey key) {
                        final CompletableFuture<GetFieldMappingsResponse> action = new CompletableFuture<>();
                        client.admin().indices().getFieldMappings(key.toRequest(), new ActionListener<GetFieldMappingsResponse>() {
                            @Override
                            public void onResponse(GetFieldMappingsResponse o) {
                                // Starts false so that if inspecting the response throws, the
                                // future is still completed in the finally block and the entry is
                                // kept.
                                boolean isEmpty = false;
                                try {
                                    // The response is empty if the index has no mapping with a full name
                                    // for the requested field
                                    if (o.mappings().containsKey(key.indexName)) {
                                        // The response counts as empty when the index has no
                                        // mapping for the field, or only one with an empty full
                                        // name. If the index is absent from the response, the
                                        // entry is kept.
                                        isEmpty = Stream.of(o.fieldMappings(key.indexName, key.fieldName))
                                                .filter(Objects::nonNull)
                                                .noneMatch(v -> !StringUtils.isEmpty(v.fullName()));
                                    }
                                } finally {
                                    // The future is always completed, but empty responses are not kept in the cache
                                    action.complete(o);
                                    // Invalidated only after completion, so callers already
                                    // holding the future get the response, and the next call
                                    // fetches again.
                                    if (isEmpty) {
                                        cache.invalidate(key);
                                    }
                                }
                            }
                            @Override
                            public void onFailure(Exception e) {
                                // A failed future is not kept, so the next lookup asks again.
                                action.completeExceptionally(e);
                                cache.invalidate(key);
                            }
                        });
                        return action;
                    }

                    @Override
                    public CompletableFuture<GetFieldMappingsResponse> load(FieldMappingKey key) throws Exception {
                        return fetch(key);
                    }
                });
    }

    /**
     * Get mapping for fields.
     *
     * @param concreteIndex The exact index name.
     * @param type          Optional and may be null; indices have no types, so it only keys the cache entry.
     * @param field         The field you want the mapping of, this parameter is mandatory.
     * @return a future that will notify client when the mappings are available, or that completes exceptionally
     * if the request fails.
     */
    public CompletableFuture<GetFieldMappingsResponse> getFieldMappings(final String concreteIndex, final String type, final String field) {
        // Resolved headers are part of the key, so calls for the same field with different headers
        // do not share an entry.
        final Set<String> headers = new HashSet<>();
        headerResolver.addSecurityFields(headers, concreteIndex);
        // Loading never throws because fetch only builds a future. Request failures arrive through
        // the returned future.
        return cache.getUnchecked(new FieldMappingKey(concreteIndex, type, field, headers));
    }

    public CacheStats getStats() {
        return cache.stats();
    }
    
    public void clear() {
        cache.invalidateAll();
    }
    
    public void cleanUp() {
        cache.cleanUp();
    }
    
    /**
     * Names are matched exactly against the key's index. An empty argument list removes nothing.
     */
    public void invalidateIndices(String ... indexNames) {
        final List<String> indexNameList = Arrays.asList(indexNames);
        // The map view allows removing entries while iterating over it.
        cache.asMap().forEach((key, v) -> {
            if(indexNameList.contains(key.indexName)){
                cache.invalidate(key);
            }
        });
    }

    /**
     * Index and field are required; the type may be null. Headers are compared as a set, so their
     * order does not matter.
     */
    private static class FieldMappingKey {
        private final String indexName;
        private final String typeName;
        private final String fieldName;
        private final Set<String> headers;

        private FieldMappingKey(final String concreteIndex, final String type, final String field, final Set<String> headers) {
            this.indexName = Objects.requireNonNull(concreteIndex);
            this.typeName = type;
            this.fieldName = Objects.requireNonNull(field);
            this.headers = headers;
        }

        GetFieldMappingsRequest toRequest() {
            final GetFieldMappingsRequest request = new GetFieldMappingsRequest();
            request.indices(new String[]{indexName});
            request.fields(new String[]{fieldName});
            return request;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final FieldMappingKey that = (FieldMappingKey) o;
            return indexName.equals(that.indexName) &&
                    Objects.equals(typeName, that.typeName) &&
                    fieldName.equals(that.fieldName) &&
                    Objects.equals(headers, that.headers);
        }

        @Override
        public int hashCode() {
            return Objects.hash(indexName, typeName, fieldName, headers);
        }
    }
}
