/*
 * Stores a point-in-time context through a cache action keyed by search locks, and reads it back
 * through a lookup action. Each action's listener callbacks are turned into a CompletableFuture.
 * Caching waits on lock futures and sends one cache request per lock as each resolves. Lookup
 * decodes the pit id into its search context, builds one lock from it, reads the context and then
 * checks the per-node response. Both requests carry the parent task id and a timeout taken from
 * the cluster settings, and their follow-up stages run on the shared executor. Shard failures
 * inside a response are only logged as warnings.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.action.InternalActionSettings;
import io.siren.federate.core.action.search.cache.pit.CachePitContextResponse;
import io.siren.federate.core.action.search.cache.pit.CachePitRequestBuilder;
import io.siren.federate.core.action.search.cache.pit.LookupPitContextRequestBuilder;
import io.siren.federate.core.action.search.cache.pit.LookupPitContextResponse;
import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.planner.PlannerServices;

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
import org.elasticsearch.tasks.TaskId;

public class PitContextCacher {

    private static final Logger logger = LogManager.getLogger(PitContextCacher.class);

    /**
     * Supplies the client, the cluster service and the named writeable registry used to build
     * requests and decode pit ids.
     */
    private final PlannerServices esContext;
    /**
     * Runs every composed stage of both caching and lookup.
     */
    private final ExecutorService executor;

    public PitContextCacher(PlannerServices esContext, ExecutorService executorService) {
        this.esContext = esContext;
        this.executor = executorService;
    }

    /**
     * Fails at once on an empty collection, because allOf over no futures would complete
     * immediately without caching anything. Each lock future dispatches its cache request on the
     * executor. The returned future completes once every cache request has completed, and fails
     * if any one fails.
     */
    public CompletableFuture<Void> cacheAllContexts(TaskId parentTaskId, Collection<CompletableFuture<SearchLock>> contextIds, PitExecutionContext pitExecutionContext) {
        if (contextIds.size() == 0) {
            return CompletableFuture.failedFuture(new ElasticsearchException("contextIds empty"));
        }
        // Each lock future feeds its resolved lock into its own cache request, along with the pit
        // id and context of the same execution context; allOf takes the result as a plain array.
        CompletableFuture[] caches = contextIds
                .stream()
                .map(e -> e.thenComposeAsync(cxtIds -> cachePitContext(parentTaskId, cxtIds, pitExecutionContext.getPitId(), pitExecutionContext.getPitContext().get()), executor))
                .toArray(CompletableFuture[]::new);

        return CompletableFuture.allOf(caches);
    }

    /**
     * Works from the encoded pit id alone, because the decoded search context id yields the lock
     * to query, so the caller supplies no lock future.
     */
    public CompletableFuture<Optional<PitExecutionContext.PitContext>> lookupPitContext(BytesReference pitId, TaskId parentTaskId) {
        SearchContextId searchContextId = SearchContextId.decode(this.esContext.getNamedWriteableRegistry(), pitId);
        final SearchLock locks = SearchLock.fromSearchContextId(searchContextId);
        // An id that yields no lock entries fails at once, and no request is sent.
        if (locks.size() == 0) {
            return CompletableFuture.failedFuture(new ElasticsearchException("contextIds empty or registry closed"));
        }
        // The lock is wrapped in an already completed future because resolvePitContext takes a
        // future.
        return resolvePitContext(CompletableFuture.completedFuture(locks), parentTaskId);
    }

    private CompletableFuture<Optional<PitExecutionContext.PitContext>> resolvePitContext(CompletableFuture<SearchLock> contextIds,
                                                                                                      TaskId parentTaskId) {
        // Pairs the lock with the lookup response read from that same lock, so the lock can go
        // into error messages; the read and the check both run on the executor.
        return contextIds.thenCombineAsync(
                contextIds.thenComposeAsync(cIds -> readPitContext(cIds, parentTaskId), executor),
                (searchLocks, response) -> {
                    // A response from no node at all is treated as a failure, not as an empty
                    // result.
                    if (response.getNodes().size() == 0) {
                        throw new ElasticsearchException("Failed to lookup in the point in time context cache [{}]", searchLocks);
                    }
                    // One successful shard is enough: with three shards where one succeeded and
                    // two failed, the cached context is still returned and the failures were only
                    // logged in readPitContext. Only when no shard succeeds are the failures
                    // joined with commas into the message.
                    if (response.getSuccessfulShards() > 0) {
                        return response.getPitContext();
                    } else {
                        throw new ElasticsearchException("Failed to lookup in the point in time context cache [{}] : {}",
                                searchLocks,
                                response.getShardFailures().stream().map(failure -> failure.toString()).collect(Collectors.joining(",")));
                    }
                }, executor);
    }

    /**
     * Sends one cache request for the given lock and completes the returned future with null once
     * the action answers.
     */
    private CompletableFuture<Void> cachePitContext(TaskId parentTaskId, SearchLock contextIds,
                                             BytesReference pitId, PitExecutionContext.PitContext pitContext) {
        final CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        // A lock without context ids has nothing to cache, so the future completes with null and
        // no request is sent.
        if (!contextIds.hasContextIds()) {
            actionFuture.complete(null);
            return actionFuture;
        }
        // The request is tied to the parent task and bounded by the timeout that
        // InternalActionSettings resolves from the cluster service.
        new CachePitRequestBuilder(esContext.getClient(), contextIds, pitId, pitContext)
                .parentTask(parentTaskId)
                .timeout(InternalActionSettings.resolveTimeout(esContext.getClusterService()))
                .execute(new ActionListener<CachePitContextResponse>() {
                    @Override
                    public void onResponse(CachePitContextResponse cachePitContextResponse) {
                        try {
                            // Failed shards do not fail the future; each failed node is logged
                            // with its node id, and only when warn logging is enabled.
                            if (logger.isWarnEnabled() && cachePitContextResponse.getFailedShards() > 0) {
                                for (FailedNodeException failedNodeException : cachePitContextResponse.failures()) {
                                    logger.warn(String.format("[%s] Unable to fully cache pit context in the search lock on node %s", pitId, failedNodeException.nodeId()), failedNodeException);
                                }
                            }
                        } finally {
                            // Completing inside finally means waiting stages still complete even
                            // if the logging above throws.
                            actionFuture.complete(null);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        try {
                            // The cast selects log4j's Supplier overload, so the message is
                            // formatted only when warn logging is enabled.
                            logger.warn((Supplier<?>) () -> String.format("[%s] Unable to fully cache pit context in the search lock", pitId), e);
                        } finally {
                            actionFuture.completeExceptionally(e);
                        }
                    }
                });
        return actionFuture;
    }

    /**
     * As with caching, a failed request here completes the future exceptionally. The caller then
     * sees the original failure.
     */
    private CompletableFuture<LookupPitContextResponse> readPitContext(SearchLock contextIds, TaskId parentTaskId) {
        final CompletableFuture<LookupPitContextResponse> actionFuture = new CompletableFuture<>();
        // The same shortcut as caching, except that the future completes with a null response.
        if (!contextIds.hasContextIds()) {
            actionFuture.complete(null);
            return actionFuture;
        }
        new LookupPitContextRequestBuilder(esContext.getClient(), contextIds)
                .parentTask(parentTaskId)
                .timeout(InternalActionSettings.resolveTimeout(esContext.getClusterService()))
                .execute(new ActionListener<LookupPitContextResponse>() {
                    @Override
                    public void onResponse(LookupPitContextResponse lookupPitContextResponse) {
                        try {
                            if (logger.isWarnEnabled() && lookupPitContextResponse.getFailedShards() > 0) {
                                for (FailedNodeException failedNodeException : lookupPitContextResponse.failures()) {
                                    logger.warn(String.format("Unable to fully read the pit context in the search lock on node %s", failedNodeException.nodeId()), failedNodeException);
                                }
                            }
                        } finally {
                            // The response is passed on even when some shards failed;
                            // resolvePitContext decides from its success count whether the context
                            // is usable.
                            actionFuture.complete(lookupPitContextResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        try {
                            logger.warn((Supplier<?>) () -> "Unable to fully read the pit context in the search lock" , e);
                        } finally {
                            // Completes exceptionally so that a transport failure reaches the
                            // caller with its original cause.
                            actionFuture.completeExceptionally(e);
                        }
                    }
                });
        return actionFuture;
    }
}
