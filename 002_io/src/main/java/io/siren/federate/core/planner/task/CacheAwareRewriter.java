/*
 * Prunes work from a task tree when the cache already holds that work's output. For each node,
 * CacheEvaluator scans the node's search query for doc-id and hash semi-join filters. It asks the
 * cluster through CacheCheckAction whether each filter's result is cached and records the answer
 * by DataId. Children whose DataId maps to true are replaced by CachedTaskNode, and the other
 * children are rewritten in turn. The evaluator's map is shared across the recursion, so it always
 * holds the answers for whichever node was recorded last.
 */
package io.siren.federate.core.planner.task;

import io.siren.federate.core.cache.check.CacheCheckAction;
import io.siren.federate.core.cache.check.CacheCheckRequestBuilder;
import io.siren.federate.core.cache.check.CacheCheckResponse;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchRel;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchSearchRel;
import io.siren.federate.core.planner.plan.QueryBuilderVisitor;
import io.siren.federate.core.planner.schema.ElasticsearchTable;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.query.QueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheAwareRewriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheAwareRewriter.class);

    private final Client client;
    private final CacheEvaluator evaluator = new CacheEvaluator();

    public CacheAwareRewriter(final Client client) {
        this.client = client;
    }

    public void rewrite(final TaskNode taskNode) {
        evaluator.recordRel(taskNode.getRelation());
        // Snapshot of this node's answers, taken because rewriting a child records the child's
        // relation and overwrites the shared map.
        final Map<DataId, Boolean> nodeResults = new HashMap<>(evaluator.cacheResults);
        // Children whose output is already cached are released and replaced by a cached node
        taskNode.getChildren().replaceAll(child -> {
            if (evaluator.isCached(child)) {
                child.release();
                return new CachedTaskNode(child);
            } else {
                rewrite(child);
                // Restores this node's answers so that later siblings are checked against this
                // node's query rather than the query of the child just rewritten.
                evaluator.cacheResults.clear();
                evaluator.cacheResults.putAll(nodeResults);
                return child;
            }
        });
    }

    class CacheEvaluator implements QueryBuilderVisitor {

        /**
         * Set only while the query is being visited, so that the visit methods can find the table
         * whose context ids are sent with the cache lookup.
         */
        private ElasticsearchSearchRel currentRel;
        private final Map<DataId, Boolean> cacheResults = new HashMap<>();

        void recordRel(final ElasticsearchRel rel) {
            // Cleared first, so a relation that is not a search leaves the map empty and none of
            // its children is treated as cached.
            cacheResults.clear();
            if (rel instanceof ElasticsearchSearchRel) {
                currentRel = (ElasticsearchSearchRel)rel;
                visit(currentRel.getSearchRequest().source().query());
                currentRel = null;
            }
        }

        boolean isCached(final TaskNode taskNode) {
            // A child without a data output id is an error. A DataId that the query never
            // referenced counts as not cached.
            final DataId dataId = (DataId) taskNode.getRelation().getDataOutputId().orElseThrow(() -> new PlannerException("Child relation is expected to have a data output id"));
            return cacheResults.getOrDefault(dataId, false);
        }

        @Override
        public QueryBuilder visit(final DocIdsQueryBuilder docIdsQueryBuilder) {
            cacheResults.put(docIdsQueryBuilder.getDataId(), lookupCache(docIdsQueryBuilder, currentRel.getTable()));
            return docIdsQueryBuilder;
        }

        @Override
        public QueryBuilder visit(final HashSemiJoinQueryBuilder hashSemiJoinQueryBuilder) {
            cacheResults.put(hashSemiJoinQueryBuilder.getDataId(), lookupCache(hashSemiJoinQueryBuilder, currentRel.getTable()));
            return hashSemiJoinQueryBuilder;
        }

        private boolean lookupCache(final QueryBuilder qb, final ElasticsearchTable table) {
            final CacheCheckResponse response = (CacheCheckResponse) new CacheCheckRequestBuilder(client, CacheCheckAction.INSTANCE)
                .setCacheKey(qb).setContextIds(table.getContextIds()).get();
            // If the lookup failed on any shard, the result is treated as not cached, so the child
            // still runs.
            if (response.getFailedShards() != 0) {
                LOGGER.warn("Cache lookup request failed on some shards: {}", Strings.toString(response));
                return false;
            }
            return response.isCached();
        }
    }
}
