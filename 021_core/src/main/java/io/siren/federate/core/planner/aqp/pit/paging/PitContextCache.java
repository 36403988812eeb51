/*
 * Writes and reads PitContext entries held in the search locks on the nodes, through create and
 * read cache requests. cacheContexts sends one create request per lock set and succeeds only when
 * all of them succeed. lookupPitContext builds a lock set from a search context id, reads it, and
 * yields the stored context only when at least one shard answered successfully. Every request uses
 * the timeout resolved from cluster settings, and follow-up stages run on the executor given to
 * the constructor.
 */
package io.siren.federate.core.planner.aqp.pit.paging;

import io.siren.federate.core.action.InternalActionSettings;
import io.siren.federate.core.action.search.cache.pit.aqp.CreatePitCacheRequestBuilder;
import io.siren.federate.core.action.search.cache.pit.aqp.CreatePitCacheResponse;
import io.siren.federate.core.action.search.cache.pit.aqp.ReadPitCacheRequestBuilder;
import io.siren.federate.core.action.search.cache.pit.aqp.ReadPitCacheResponse;
import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.planner.PlannerServices;
import io.siren.federate.core.planner.aqp.response.PitContext;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.action.search.SearchContextId;
import org.elasticsearch.common.bytes.BytesReference;

public class PitContextCache {

    private static final Logger LOGGER = LogManager.getLogger(PitContextCache.class);

    private final PlannerServices esContext;

    private final ExecutorService executorService;

    public PitContextCache(PlannerServices esContext, ExecutorService executorService) {
        this.esContext = esContext;
        this.executorService = executorService;
    }

    /**
     * An empty collection fails at once with "contextIds empty". Otherwise each lock set gets its
     * own request, for example three sets send three requests, and allOf fails if any of them
     * fails.
     */
    public CompletableFuture<Void> cacheContexts(Collection<SearchLock> contextIds,
                                                 BytesReference pitId,
                                                 PitContext pitContext) {
        if (contextIds.size() == 0) {
            return CompletableFuture.failedFuture(new ElasticsearchException("contextIds empty"));
        }

        // Java cannot create a generic array, so the raw CompletableFuture array is cast, hence
        // the suppressed warning.
        @SuppressWarnings("unchecked")
        CompletableFuture<Void>[] caches = (CompletableFuture<Void>[])
                contextIds.stream()
                        .map(cxtIds -> cacheContext(cxtIds, pitId, pitContext))
                        .toArray(CompletableFuture[]::new);

        return CompletableFuture.allOf(caches);
    }

    public CompletableFuture<Optional<PitContext>> lookupPitContext(SearchContextId searchContextId) {
        // A lock set of size 0 fails the future before any request is sent.
        SearchLock locks = SearchLock.fromSearchContextId(searchContextId);

        if (locks.size() == 0) {
            return CompletableFuture.failedFuture(new ElasticsearchException("contextIds empty or registry closed"));
        }

        // The exceptions below are thrown inside thenApplyAsync, so they surface as an exceptional
        // completion of the returned future, not as a direct throw.
        return lookupContext(locks)
                .thenApplyAsync(response -> {
                    // One successful shard is enough to return the context; failures on other
                    // shards were only logged by lookupContext.
                    if (response != null && response.getSuccessfulShards() > 0) {
                        return response.getPitContext();
                    } else {
                        // With no response or no node responses, the error names only the locks.
                        // Otherwise it also lists the shard failures, joined by commas.
                        if (response == null || response.getNodes().size() == 0) {
                            throw new ElasticsearchException("Failed to lookup in the point in time context cache [{}]", locks);
                        } else {
                            throw new ElasticsearchException("Failed to lookup in the point in time context cache [{}] : {}",
                                    locks, response
                                            .getShardFailures()
                                            .stream()
                                            .map(failure -> failure.toString())
                                            .collect(Collectors.joining(",")));
                        }
                    }
                }, executorService);
    }

    /**
     * Sends one create request for a single lock set. Partial shard failures still complete the
     * future normally; only a failure of the whole request fails it.
     */
    private CompletableFuture<Void> cacheContext(SearchLock contextIds, BytesReference pitId, PitContext pitContext) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();

        CreatePitCacheRequestBuilder requestBuilder = new CreatePitCacheRequestBuilder(esContext.getClient(),
                contextIds,
                pitId,
                pitContext);
        requestBuilder.withTimeout(InternalActionSettings.resolveTimeout(esContext.getClusterService()));
        requestBuilder.execute(new ActionListener<>() {

            @Override
            public void onResponse(CreatePitCacheResponse cachePitContextResponse) {
                // The future is completed before the warnings are logged, so shard failures in the
                // response never turn into a failure.
                actionFuture.complete(null);

                if (LOGGER.isWarnEnabled() && cachePitContextResponse.getFailedShards() > 0) {
                    for (FailedNodeException failedNodeException : cachePitContextResponse.failures()) {
                        LOGGER.warn(String.format("[%s] Unable to fully cache pit context in the search lock on node %s",
                                pitId, failedNodeException.nodeId()), failedNodeException);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                actionFuture.completeExceptionally(e);

                LOGGER.warn((Supplier<?>) () -> String.format("[%s] Unable to fully cache pit context in the search lock", pitId), e);
            }
        });

        return actionFuture;
    }

    /**
     * A closed lock set skips the request and yields null. A failed request is logged and fails
     * the future with its cause.
     */
    private CompletableFuture<ReadPitCacheResponse> lookupContext(SearchLock contextIds) {
        // A read with shard failures still completes normally with the response; lookupPitContext
        // decides from its successful shard count.
        CompletableFuture<ReadPitCacheResponse> actionFuture = new CompletableFuture<>();

        if (!contextIds.isOpen()) {
            actionFuture.complete(null);
            return actionFuture;
        }

        ReadPitCacheRequestBuilder requestBuilder = new ReadPitCacheRequestBuilder(esContext.getClient(), contextIds);
        requestBuilder.withTimeout(InternalActionSettings.resolveTimeout(esContext.getClusterService()));
        requestBuilder.execute(new ActionListener<>() {

            @Override
            public void onResponse(ReadPitCacheResponse lookupPitContextResponse) {
                try {
                    if (LOGGER.isWarnEnabled() && lookupPitContextResponse.getFailedShards() > 0) {
                        for (FailedNodeException failedNodeException : lookupPitContextResponse.failures()) {
                            LOGGER.warn(String.format("Unable to fully read the pit context in the search lock on node %s",
                                    failedNodeException.nodeId()), failedNodeException);
                        }
                    }
                } finally {
                    // Completing in finally keeps the future from staying pending if logging
                    // throws.
                    actionFuture.complete(lookupPitContextResponse);
                }
            }

            @Override
            public void onFailure(Exception e) {
                try {
                    LOGGER.warn((Supplier<?>) () -> "Unable to fully read the pit context in the search lock", e);
                } finally {
                    actionFuture.completeExceptionally(e);
                }
            }
        });

        return actionFuture;
    }
}
