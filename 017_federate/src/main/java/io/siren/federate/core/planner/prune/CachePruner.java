/*
 * Walks a task tree and marks the children whose output is already cached. For each task node, a
 * CacheLookup scans the join queries in that node's search request and sends one cache lookup per
 * join query, keyed by its data id, then waits for all of them. Children whose data output id was
 * found in the cache are swapped for CachedTaskNode wrappers, and every other child is pruned the
 * same way in turn. Lookup failures and partial shard failures count as not cached.
 */
package io.siren.federate.core.planner.prune;

import io.siren.federate.core.action.search.cache.CacheLookupMode;
import io.siren.federate.core.action.search.cache.CacheLookupRequest;
import io.siren.federate.core.action.search.cache.CacheLookupResponse;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder2;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.join.JoinQueryReplacer;
import io.siren.federate.core.planner.schema.ElasticsearchTable;
import io.siren.federate.core.planner.physical.DataProducingRel;
import io.siren.federate.core.planner.physical.ElasticsearchRel;
import io.siren.federate.core.planner.physical.SearchTaskRel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.calcite.rel.RelNode;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * This pruner looks up the cache for the nodes in the task plan. Cached children are replaced
 * in the task plan with a {@link CachedTaskNode}.
 */
public class CachePruner {
    private static final Logger logger = LogManager.getLogger(CachePruner.class);

    /**
     * Runs the continuation that replaces children and starts the recursive pruning.
     */
    private final ExecutorService executor;
    private final Client client;

    public CachePruner(final Client client, final ExecutorService executorService) {
        this.executor = executorService;
        this.client = client;
    }

    /**
     * Sends cache lookup requests for the join queries of the task's search. Cached children are
     * replaced with a {@link CachedTaskNode}, the other children are pruned in turn.
     *
     * @param taskNode the current task node to prune
     */
    public CompletableFuture<Void> pruneCachedTasks(final TaskNode taskNode) {
        // Lookups come from the join queries of this node's own rel, and each child is then
        // matched by its data output id.
        final CacheLookup cacheLookup = new CacheLookup(client, taskNode.getRel());
        return cacheLookup.loadCacheResults().thenComposeAsync(aVoid -> {
            final List<CompletableFuture<Void>> pruneChildren = new ArrayList<>();
            // replaceAll changes the node's child list in place. Cached children are not descended
            // into, so their subtrees are left out of the recursion.
            taskNode.getChildren().replaceAll(child -> {
                if (cacheLookup.isCached(child)) {
                    return new CachedTaskNode(child);
                } else {
                    pruneChildren.add(pruneCachedTasks(child));
                    return child;
                }
            });
            // Completes only after the subtree under every uncached child has been processed.
            return CompletableFuture.allOf(pruneChildren.toArray(new CompletableFuture[0]));
        }, executor);
    }

    /**
     * Performs cache lookups for the join queries of a search task rel. For any other rel it
     * returns {@link CompletableFuture#completedFuture(null)} with an empty set of cache results.
     */
    private static class CacheLookup implements JoinQueryReplacer {
        private final Client client;
        private final ElasticsearchRel rootNode;
        /**
         * Both fields are set by loadCacheResults, so isCached and the visit methods must only run
         * after it has been called.
         */
        private Map<DataId, CompletableFuture<Boolean>> cacheResults;
        private ElasticsearchTable table;

        public CacheLookup(final Client client, ElasticsearchRel rel) {
            this.client = client;
            this.rootNode = rel;
        }

        CompletableFuture<Void> loadCacheResults() {
            // Only a SearchTaskRel has a search request to scan; for any other rel the map stays
            // empty and no child can match it.
            if (rootNode instanceof SearchTaskRel) {
                final SearchTaskRel scan = (SearchTaskRel) this.rootNode;
                this.table = scan.getTable();
                this.cacheResults = new HashMap<>();
                // The visit methods below fill cacheResults for the join queries found here. Each
                // one returns its builder unchanged, so the query is left as it was.
                replaceJoins(scan.getSearchRequest().source().query(), scan.getSearchRequest().source().runtimeMappings());
                // With no join queries the map is empty, and allOf over an empty array completes
                // at once.
                return CompletableFuture.allOf(cacheResults.values().toArray(new CompletableFuture[0]));
            } else {
                cacheResults = Collections.emptyMap();
                return CompletableFuture.completedFuture(null);
            }
        }

        /**
         * Depth-first search of the rel and its inputs that stops at the first DataProducingRel. A
         * child whose rel has one anywhere below it is never treated as cached.
         */
        boolean containsBoundary(final RelNode rel) {
            if (rel instanceof DataProducingRel) {
                return true;
            } else {
                for (RelNode input : rel.getInputs()) {
                    if (containsBoundary(input)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Checks with the cache map whether the output of the rel under the node is cached.
         *
         * @param taskNode the child node to check
         * @return true if available in cache
         */
        boolean isCached(TaskNode taskNode) {
            if (containsBoundary(taskNode.getRel())) return false;
            // A child without such a boundary must expose a data output id; if it does not,
            // PlannerException is thrown and the pruning future fails.
            DataId dataId = taskNode.getRel().getDataOutputId().orElseThrow(() -> new PlannerException("Child relation is expected to have a data output id"));
            if (cacheResults.containsKey(dataId)) {
                // join would block, but loadCacheResults already waited on every future in the
                // map, so here it returns at once.
                return cacheResults.get(dataId).join();
            }
            return false;
        }

        @Override
        public QueryBuilder visitDocIdsQuery(DocIdsQueryBuilder docIdsQueryBuilder, Map<String, Object> runtimeMappings) {
            // Each join query type registers one lookup under its data id. A later query with the
            // same data id replaces the earlier entry in the map.
            cacheResults.put(docIdsQueryBuilder.getDataId(), lookupCache(docIdsQueryBuilder, table));
            return docIdsQueryBuilder;
        }

        @Override
        public QueryBuilder visitHashSemiJoinQuery(HashSemiJoinQueryBuilder hashSemiJoinQueryBuilder, Map<String, Object> runtimeMappings) {
            cacheResults.put(hashSemiJoinQueryBuilder.getDataId(), lookupCache(hashSemiJoinQueryBuilder, table));
            return hashSemiJoinQueryBuilder;
        }

        @Override
        public QueryBuilder visitIndexJoinQuery(IndexJoinQueryBuilder indexJoinQueryBuilder, Map<String, Object> runtimeMappings) {
            cacheResults.put(indexJoinQueryBuilder.getDataId(), lookupCache(indexJoinQueryBuilder, table));
            return indexJoinQueryBuilder;
        }

        @Override
        public QueryBuilder visitQuery(IndexJoinQueryBuilder2 queryBuilder, Map<String, Object> runtimeMappings) {
            cacheResults.put(queryBuilder.getDataId(), lookupCache(queryBuilder, table));
            return queryBuilder;
        }

        /**
         * Sends a LOOKUP-mode cache request for the join query against the index of the search
         * task's table. A shard failure or an outright request failure completes the future with
         * false rather than exceptionally, so the allOf in loadCacheResults does not fail because
         * of a lookup.
         */
        private CompletableFuture<Boolean> lookupCache(QueryBuilder qb, ElasticsearchTable table) {
            final CompletableFuture<Boolean> isCached = new CompletableFuture<>();
            CacheLookupRequest cacheRequest = new CacheLookupRequest(client, CacheLookupMode.LOOKUP)
                .setQuery(qb)
                .setIndex(table.getIndexName());
            cacheRequest.execute(new ActionListener<CacheLookupResponse>() {
                @Override
                public void onResponse(CacheLookupResponse response) {
                    if (response.getFailedShards() != 0) {
                        logger.warn(() -> "Cache lookup request failed on some shards: " + Strings.toString(response));
                        isCached.complete(false);
                    } else {
                        isCached.complete(response.isCached());
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    logger.warn("Cache lookup request failed on some shards", e);
                    isCached.complete(false);
                }
            });
            return isCached;
        }
    }
}
