/*
 * Stores and reads a point-in-time context in the search locks of the nodes that hold a PIT's
 * shard contexts. Each method returns a future that completes when the cluster actions answer.
 * Caching sends one create request per group of locks and waits for all of them. Lookup decodes
 * the PIT id into its locks, sends one read request and turns the response into the context or an
 * error. Both paths run their continuations on the shared executor and use the federate action
 * timeout from the cluster settings.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.search.cache.pit.CreatePitCacheRequestBuilder;
import io.siren.federate.core.action.search.cache.pit.CreatePitCacheResponse;
import io.siren.federate.core.action.search.cache.pit.ReadPitCacheRequestBuilder;
import io.siren.federate.core.action.search.cache.pit.ReadPitCacheResponse;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.planner.PlannerContext;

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

public class PitContextLookup {

    private static final Logger logger = LogManager.getLogger(PitContextLookup.class);

    /**
     * Supplies the client, the cluster service for the timeout and the registry used to decode PIT
     * ids.
     */
    private final PlannerContext esContext;

    /**
     * Runs every continuation that sends a request or interprets a response, so this work does not
     * run on the thread that completed the input future.
     */
    private final ExecutorService executorService;

    public PitContextLookup(PlannerContext esContext, ExecutorService executorService) {
        this.esContext = esContext;
        this.executorService = executorService;
    }

    /**
     * Each input future yields the locks of one group. Once it completes, a cache request is sent
     * for that group. The returned future completes when all requests finish, and completes
     * exceptionally if any of them fails. The PIT context must be present in the execution
     * context, because each continuation reads it with Optional.get.
     */
    public CompletableFuture<Void> cachePitContexts(Collection<CompletableFuture<SearchLocks>> contextIds,
                                                    PitExecutionContext pitExecutionContext) {
        // An empty collection would make allOf succeed at once without caching anything, so it is
        // reported as a failure instead.
        if (contextIds.size() == 0) {
            return CompletableFuture.failedFuture(new ElasticsearchException("contextIds empty"));
        }
        CompletableFuture[] caches = contextIds.stream()
                .map(e -> e.thenComposeAsync(cxtIds -> cachePitContextOnNode(cxtIds, pitExecutionContext.getPitId(),
                                pitExecutionContext.getPitContext().get()),
                        executorService))
                .toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(caches);
    }

    public CompletableFuture<Optional<PitExecutionContext.PitContext>> lookupPitContext(String pitId) {
        // The PIT id encodes its shard contexts, and the named writeable registry is needed to
        // read them back.
        SearchContextId searchContextId = SearchContextId.decode(esContext.getNamedWriteableRegistry(), pitId);
        SearchLocks locks = SearchLocks.fromContextId(searchContextId);
        // No locks means there is no node to ask, so the lookup fails without sending a request.
        if (locks.size() == 0) {
            return CompletableFuture.failedFuture(new ElasticsearchException("contextIds empty or registry closed"));
        }
        return lookupPitContextAsync(CompletableFuture.completedFuture(locks));
    }

    private CompletableFuture<Optional<PitExecutionContext.PitContext>> lookupPitContextAsync(CompletableFuture<SearchLocks> contextIds) {
        // Combines the locks with the read response so that error messages can name the locks. The
        // read itself starts only after the locks future has completed.
        return contextIds.thenCombineAsync(
                contextIds.thenComposeAsync(this::lookupPitContextOnNode, executorService),
                (searchLocks, response) -> {
                    // A response that lists no nodes means nothing answered the read.
                    if (response.getNodes().size() == 0) {
                        throw new ElasticsearchException("Failed to lookup in the point in time context cache [{}]", searchLocks);
                    }
                    // One successful shard is enough. With 2 successful shards and 1 failed shard,
                    // the context is still returned.
                    if (response.getSuccessfulShards() > 0) {
                        return response.getPitContext();
                    }
                    // Every shard failed, so their failures are joined with commas into the
                    // message.
                    throw new ElasticsearchException("Failed to lookup in the point in time context cache [{}] : {}",
                            searchLocks,
                            response.getShardFailures()
                                    .stream()
                                    .map(failure -> failure.toString())
                                    .collect(Collectors.joining(",")));
                }, executorService);
    }

    private CompletableFuture<Void> cachePitContextOnNode(SearchLocks contextIds, String pitId, PitExecutionContext.PitContext pitContext) {
        // Completed by the listener below, not by the caller.
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        // Empty locks are not cached. The future completes immediately without sending a
        // request.
        if (contextIds.isEmpty()) {
            actionFuture.complete(null);
            return actionFuture;
        }
        CreatePitCacheRequestBuilder requestBuilder = new CreatePitCacheRequestBuilder(
                esContext.getClient(), contextIds, pitId, pitContext);
        requestBuilder.setTimeout(FederateActionSettings.getTimeout(esContext.getClusterService()));
        requestBuilder.execute(new ActionListener<CreatePitCacheResponse>() {
            @Override
            public void onResponse(CreatePitCacheResponse cachePitContextResponse) {
                try {
                    // Per-node failures are only logged and the future still completes normally,
                    // so a partial cache does not fail cachePitContexts.
                    if (logger.isWarnEnabled() && cachePitContextResponse.hasFailures()) {
                        for (FailedNodeException failedNodeException : cachePitContextResponse.failures()) {
                            logger.warn(String.format("[%s] Unable to fully cache pit context in the search lock on node %s",
                                    pitId, failedNodeException.nodeId()), failedNodeException);
                        }
                    }
                } finally {
                    // Completing in finally means the future completes even if logging throws, so
                    // the allOf in cachePitContexts cannot wait forever.
                    actionFuture.complete(null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                try {
                    // A failure of the whole request, unlike a node failure, fails the returned
                    // future and with it the allOf in cachePitContexts.
                    logger.warn((Supplier<?>) () -> String.format("[%s] Unable to fully cache pit context in the search lock", pitId), e);
                } finally {
                    actionFuture.completeExceptionally(e);
                }
            }
        });
        return actionFuture;
    }

    /**
     * Returns the raw response and leaves the success decision to the combiner in
     * lookupPitContextAsync.
     */
    private CompletableFuture<ReadPitCacheResponse> lookupPitContextOnNode(SearchLocks contextIds) {
        CompletableFuture<ReadPitCacheResponse> actionFuture = new CompletableFuture<>();
        // Empty locks send no read request and yield a null response.
        if (contextIds.isEmpty()) {
            actionFuture.complete(null);
            return actionFuture;
        }
        ReadPitCacheRequestBuilder requestBuilder = new ReadPitCacheRequestBuilder(
                esContext.getClient(), contextIds);
        requestBuilder.setTimeout(FederateActionSettings.getTimeout(esContext.getClusterService()));
        requestBuilder.execute(new ActionListener<ReadPitCacheResponse>() {
            @Override
            public void onResponse(ReadPitCacheResponse lookupPitContextResponse) {
                try {
                    // Node failures are logged and the response is still passed on, because the
                    // combiner decides from its shard counts.
                    if (logger.isWarnEnabled() && lookupPitContextResponse.hasFailures()) {
                        for (FailedNodeException failedNodeException : lookupPitContextResponse.failures()) {
                            logger.warn(String.format("Unable to fully read the pit context in the search lock on node %s",
                                    failedNodeException.nodeId()), failedNodeException);
                        }
                    }
                } finally {
                    // Completing in finally passes the response on even if logging throws.
                    actionFuture.complete(lookupPitContextResponse);
                }
            }

            @Override
            public void onFailure(Exception e) {
                try {
                    logger.warn((Supplier<?>) () -> "Unable to fully read the pit context in the search lock", e);
                } finally {
                    // A transport failure is logged and completes the future exceptionally.
                    actionFuture.completeExceptionally(e);
                }
            }
        });

        return actionFuture;
    }
}
