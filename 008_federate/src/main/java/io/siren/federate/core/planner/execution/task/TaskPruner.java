/*
 * Prunes a task tree top-down, using the search cache. For a node whose relation is a search scan
 * with locked shards, it sends one cache check per data query in that search, all at once. Once
 * every check has answered, each child whose data output id matches a query that was found cached
 * is swapped for a PrunedTaskNode. Each remaining child is then pruned the same way, on the
 * executor. The returned future completes when the whole subtree has been handled.
 */
package io.siren.federate.core.planner.execution.task;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import io.siren.federate.core.action.search.cache.SearchCacheRequest;
import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.action.search.lock.SearchLocks;
import io.siren.federate.core.cache.check.CacheCheckAction;
import io.siren.federate.core.cache.check.CacheCheckResponse;
import io.siren.federate.core.index.query.DataQueryBuilder;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.join.QueryTreeVisitor;
import io.siren.federate.core.planner.physical.ElasticsearchRel;
import io.siren.federate.core.planner.physical.TableSearchScan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.Strings;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.internal.ShardSearchContextId;

/**
 * Looks up the search cache for the data queries of each search in the task tree. A child whose
 * output only feeds a data query that every locked shard of its parent has cached is replaced with
 * a {@link PrunedTaskNode}; the other children are pruned in turn.
 */
public class TaskPruner {
    private static final Logger logger = LogManager.getLogger(TaskPruner.class);

    private final Client client;
    private final ExecutorService executor;

    public TaskPruner(Client client, ExecutorService executorService) {
        this.client = client;
        this.executor = executorService;
    }

    /**
     * The children list of the node is changed in place, so callers should wait for the returned
     * future before running the tree. A node with no lookups gets an empty map, and allOf over
     * nothing completes at once, so its children are still pruned.
     */
    public CompletableFuture<Void> prune(TaskNode taskNode) {
        Map<DataId, CompletableFuture<Boolean>> cacheResults = lookupCache(taskNode.getRelation());
        // The join() calls below cannot block or throw, because allOf has already completed and
        // every lookup future is completed with a boolean rather than exceptionally.
        return CompletableFuture.allOf(cacheResults.values().toArray(new CompletableFuture[0])).thenComposeAsync(aVoid -> {
            List<CompletableFuture<Void>> pruneChildren = new ArrayList<>();
            // A pruned child is never recursed into, so its own children are left as they are
            // under the PrunedTaskNode.
            taskNode.getChildren().replaceAll(child -> {
                Optional<DataId> dataId = child.getRelation().getDataOutputId();
                // A child is pruned only when its data output id is present, a lookup exists for
                // that id, and the lookup answered true; every other case keeps and prunes the
                // child.
                if (dataId.isPresent() && cacheResults.containsKey(dataId.get()) && cacheResults.get(dataId.get()).join()) {
                    return new PrunedTaskNode(child);
                }
                pruneChildren.add(prune(child));
                return child;
            });
            return CompletableFuture.allOf(pruneChildren.toArray(new CompletableFuture[0]));
        }, executor);
    }

    /**
     * One cache lookup per data query of a search relation, keyed by the data the query reads. Other
     * relations, and searches without locked shards, have no lookup.
     */
    private Map<DataId, CompletableFuture<Boolean>> lookupCache(ElasticsearchRel rel) {
        Map<DataId, CompletableFuture<Boolean>> cacheResults = new HashMap<>();
        if (rel instanceof TableSearchScan scan && scan.getSearchRequest().source() != null
                && scan.getSearchRequest().source().query() != null) {
            // Without locked shards, the cache state could not be tied to the shard copies the
            // search will read, so no lookup is made.
            SearchLocks locks = scan.getIndexTable().getContextIds();
            if (locks == null || locks.isEmpty()) {
                return cacheResults;
            }
            String[] indices = scan.getIndexTable().getIndices();
            new QueryTreeVisitor() {
                @Override
                public void visitDataQuery(DataQueryBuilder<?> dataQuery) {
                    // A new SearchLock is built for each data query. If two data queries read the
                    // same DataId, the later visit replaces the earlier future in the map, and
                    // only the later result is used.
                    cacheResults.put(dataQuery.getInputDataId(), lookupCache(dataQuery, indices, toSearchLock(locks)));
                }
            }.visitQuery(scan.getSearchRequest().source().query());
        }
        return cacheResults;
    }

    /**
     * Copies each locked shard, keyed by its node id and shard id, to the reader context id held
     * for it, so the check runs on the same readers as the search.
     */
    private static SearchLock toSearchLock(SearchLocks locks) {
        SearchLock lock = new SearchLock(locks.size());
        for (ObjectObjectCursor<SearchLocks.SearchLockShard, ShardSearchContextId> entry : locks.getEntries()) {
            lock.getReaderContextIds().put(new SearchLock.LockedShard(entry.key.getNodeId(), entry.key.toShardId()), entry.value);
        }
        return lock;
    }

    /**
     * A failed lookup, or one with failed shards, counts as a cache miss: it never fails the pruning.
     */
    private CompletableFuture<Boolean> lookupCache(DataQueryBuilder<?> dataQuery, String[] indices, SearchLock lock) {
        CompletableFuture<Boolean> isCached = new CompletableFuture<>();
        SearchCacheRequest request = new SearchCacheRequest(indices);
        request.setSearchLock(lock);
        // The check request holds only the data query as its query, on the same indices as the
        // scan.
        request.setSearchRequest(new SearchRequest(indices).source(new SearchSourceBuilder().query(dataQuery)));
        client.execute(CacheCheckAction.INSTANCE, request, new ActionListener<>() {
            @Override
            public void onResponse(CacheCheckResponse response) {
                if (response.getFailedShards() != 0) {
                    logger.warn(() -> "Cache lookup request failed on some shards: " + Strings.toString(response));
                    isCached.complete(false);
                } else {
                    // A response with zero total shards counts as not cached, even if it says
                    // cached; for example, 0 total shards with cached=true gives false.
                    isCached.complete(response.getTotalShards() > 0 && response.isCached());
                }
            }

            @Override
            public void onFailure(Exception e) {
                logger.warn("Cache lookup request failed", e);
                isCached.complete(false);
            }
        });
        return isCached;
    }
}
