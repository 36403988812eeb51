/*
 * Writes a point-in-time context into the search locks on the nodes a pit id covers, and reads it
 * back from them, through cache request builders on the cluster client. Writes start from futures
 * of SearchLocks, and each set of locks gets its own create request. A lookup decodes the pit id
 * into its search locks, sends a read request, and turns the response into an Optional context or
 * an error. In both paths, partial node failures are logged as warnings and the call continues,
 * and only a failed request fails the future.
 */
package io.siren.federate.core.planner.execution.job;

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

public class PitContextCacheManager {

   private static final Logger logger = LogManager.getLogger(PitContextCacheManager.class);

   private final PlannerContext esContext;
   private final ExecutorService executor;

   public PitContextCacheManager(PlannerContext esContext, ExecutorService executorService) {
      this.esContext = esContext;
      this.executor = executorService;
   }

   /**
    * An empty collection fails at once. Each SearchLocks future sends its own cache request when it
    * completes. The pit execution context must already hold a pit context, or get() throws.
    */
   public CompletableFuture<Void> cacheAllContexts(Collection<CompletableFuture<SearchLocks>> contextIds, PitExecutionContext pitExecutionContext) {
      // With no lock futures, the caller gets an error instead of a future that allOf would
      // complete at once.
      if (contextIds.size() == 0) {
         return CompletableFuture.failedFuture(new ElasticsearchException("contextIds empty"));
      }
      // Each cache request starts only when its own SearchLocks future completes; the combined
      // future fails if any single request fails.
      CompletableFuture[] caches = contextIds.stream().map(e -> e.thenComposeAsync(cxtIds -> cacheOnNodes(cxtIds, pitExecutionContext.getPitId(), pitExecutionContext.getPitContext().get()), executor)).toArray(CompletableFuture[]::new);
      return CompletableFuture.allOf(caches);
   }

   /**
    * The pit id is decoded into its search context id, and the locks come from the shards it
    * names.
    */
   public CompletableFuture<Optional<PitExecutionContext.PitContext>> lookupPitContext(String pitId) {
      SearchContextId searchContextId = SearchContextId.decode(esContext.getNamedWriteableRegistry(), pitId);
      SearchLocks locks = SearchLocks.fromContextId(searchContextId);
      // An empty lock set is rejected here, so resolvePitContext always sends a real read request.
      if (locks.size() == 0) {
         return CompletableFuture.failedFuture(new ElasticsearchException("contextIds empty or registry closed"));
      }
      return resolvePitContext(CompletableFuture.completedFuture(locks));
   }

   /**
    * Pairs the locks with the read response so error messages can name the locks.
    */
   private CompletableFuture<Optional<PitExecutionContext.PitContext>> resolvePitContext(CompletableFuture<SearchLocks> contextIds) {
      return contextIds.thenCombineAsync(
            contextIds.thenComposeAsync(this::readOnNodes, executor),
            (searchLocks, response) -> {
               // For example, a response from one node with zero successful shards falls through
               // to the last throw, which lists each shard failure separated by commas.
               if (response.getNodes().size() == 0) {
                  throw new ElasticsearchException("Failed to lookup in the point in time context cache [{}]", searchLocks);
               }
               if (response.getSuccessfulShards() > 0) {
                  return response.getPitContext();
               }
               throw new ElasticsearchException("Failed to lookup in the point in time context cache [{}] : {}", searchLocks, response.getShardFailures().stream().map(failure -> failure.toString()).collect(Collectors.joining(",")));
            }, executor
      );
   }

   /**
    * An empty lock set completes at once without sending any request; node failures in a response
    * are only logged, so the future still completes normally.
    */
   private CompletableFuture<Void> cacheOnNodes(SearchLocks contextIds, String pitId, PitExecutionContext.PitContext pitContext) {
      CompletableFuture<Void> actionFuture = new CompletableFuture<>();
      if (contextIds.isEmpty()) {
         actionFuture.complete(null);
         return actionFuture;
      }

      CreatePitCacheRequestBuilder requestBuilder =
            new CreatePitCacheRequestBuilder(esContext.getClient(), contextIds, pitId, pitContext);

      requestBuilder.execute(new ActionListener<CreatePitCacheResponse>() {
         @Override
         public void onResponse(CreatePitCacheResponse cachePitContextResponse) {
            try {
               // The failures are listed only when warn logging is on and at least one shard
               // failed.
               if (logger.isWarnEnabled() && cachePitContextResponse.getFailedShards() > 0) {
                  for (FailedNodeException failedNodeException : cachePitContextResponse.failures()) {
                     logger.warn(String.format("[%s] Unable to fully cache pit context in the search lock on node %s", pitId, failedNodeException.nodeId()),
                           failedNodeException);
                  }
               }
            } finally {
               // Completion sits in finally, so the future is completed even if logging throws.
               actionFuture.complete(null);
            }
         }

         @Override
         public void onFailure(Exception e) {
            try {
               logger.warn((Supplier<?>) () -> String.format("[%s] Unable to fully cache pit context in the search lock", pitId), e);
            } finally {
               actionFuture.completeExceptionally(e);
            }
         }
      });
      return actionFuture;
   }

   /**
    * An empty lock set completes with a null response; otherwise the response is passed on even
    * when some shards failed, and resolvePitContext decides based on the shard counts.
    */
   private CompletableFuture<ReadPitCacheResponse> readOnNodes(SearchLocks contextIds) {
      CompletableFuture<ReadPitCacheResponse> actionFuture = new CompletableFuture<>();
      if (contextIds.isEmpty()) {
         actionFuture.complete(null);
         return actionFuture;
      }

      ReadPitCacheRequestBuilder requestBuilder =
            new ReadPitCacheRequestBuilder(esContext.getClient(), contextIds);

      requestBuilder.execute(new ActionListener<ReadPitCacheResponse>() {
         @Override
         public void onResponse(ReadPitCacheResponse lookupPitContextResponse) {
            try {
               if (logger.isWarnEnabled() && lookupPitContextResponse.getFailedShards() > 0) {
                  for (FailedNodeException failedNodeException : lookupPitContextResponse.failures()) {
                     logger.warn(String.format("Unable to fully read the pit context in the search lock on node %s", failedNodeException.nodeId()),
                           failedNodeException);
                  }
               }
            } finally {
               actionFuture.complete(lookupPitContextResponse);
            }
         }

         @Override
         public void onFailure(Exception e) {
            try {
               // The supplier builds the message only when warn logging is enabled.
               logger.warn((Supplier<?>) () -> "Unable to fully read the pit context in the search lock", e);
            } finally {
               // A failed read fails the future with its cause
               actionFuture.completeExceptionally(e);
            }
         }
      });
      return actionFuture;
   }
}
