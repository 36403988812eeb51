/*
 * Replaces join placeholders in each scan's query with join queries that can run on the cluster.
 * ElasticsearchNode.accept drives it, visiting a node's inputs before the node, and for each
 * TableSearchScan the query is walked through the QueryVisitor callbacks. A join placeholder is
 * matched to an input of the current scan by search request id. It is then rewritten into a hash
 * semi-join, broadcast or distributed join query, chosen by the kind of scan and input.
 * currentRel, depth and pendingMatchAll hold the state of one scan at a time and are reset for
 * each scan.
 */
package io.siren.federate.core.planner.rel;

import io.siren.federate.core.index.query.DataPathQuery;
import io.siren.federate.core.index.query.DistributedJoinQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.visitor.QueryVisitor;

import java.util.Optional;
import java.util.UUID;

import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Relation tree rewriter to update calcite based filter/query with elasticsearch based query.
 *
 * <p>Elasticsearch based query are using {@link JoinQueryBuilder} used by the connector to perform join.<br>
 * {@link DataPathQuery} is one of this to perform a broadcast based join.</p>
 */
public class QueryRewriter implements QueryVisitor {
    protected final ClusterSettings settings;
    protected final String jobId;
    /**
     * Set only while rewriteRel runs; rewriteJoin reads it to find the inputs that can supply join
     * data.
     */
    private TableSearchScan currentRel;
    /**
     * Nesting level of rewriteQuery calls; 1 is a top-level clause.
     */
    private int depth;
    /**
     * Set when a join with no matching input was replaced by a match_all placeholder that is still
     * waiting to be dropped.
     */
    protected boolean pendingMatchAll = false;

    public QueryRewriter(ClusterSettings settings, String jobId) {
        this.settings = settings;
        this.jobId = jobId;
    }

    private void reset() {
        pendingMatchAll = false;
        depth = 0;
    }

    public void rewriteRel(ElasticsearchNode rel) {
        if (rel instanceof TableSearchScan) {
            // Clears state left over from the previous scan before walking this one.
            reset();
            currentRel = (TableSearchScan)rel;
            QueryBuilder rewritten = visit(currentRel.getSearchRequest().source().query());
            currentRel.getSearchRequest().source().query(rewritten);
            // The query has changed, so the node's digest is computed again from the new state.
            currentRel.recomputeDigest();
            currentRel = null;
        }
    }

    @Override
    public QueryBuilder rewriteQuery(QueryBuilder queryBuilder) {
        depth++;

        QueryBuilder rewrittenClause = visit(queryBuilder);

        // a pending match_all at the top level is dropped
        if (pendingMatchAll && depth == 1) {
            pendingMatchAll = false;
            rewrittenClause = null;
        }

        depth--;
        return rewrittenClause;
    }

    @Override
    public QueryBuilder rewriteJoin(JoinQueryBuilder joinQueryBuilder) {
        UUID searchRequestId = joinQueryBuilder.getSearchRequestId();

        // Only equality joins and collecting scans among the inputs can supply join data, and the
        // first whose search request id equals the placeholder's is used.
        Optional<QueryBuilder> optionalJoin = currentRel.getInputs().stream()
        .filter(relNode -> relNode instanceof AbstractEquiJoin || relNode instanceof CollectingSearchScan || relNode instanceof CollectingScan)
        .filter(relNode -> {
            if (relNode instanceof CollectingSearchScan) {
                CollectingSearchScan broadcastRel = (CollectingSearchScan)relNode;
                return searchRequestId.equals(broadcastRel.getSearchRequestId().orElse(null));
            }
            else if (relNode instanceof CollectingScan) {
                CollectingScan broadcastRel = (CollectingScan)relNode;
                return searchRequestId.equals(broadcastRel.getSearchRequestId().orElse(null));
            }

            AbstractEquiJoin distRel = (AbstractEquiJoin)relNode;
            // For an equality join, the id is read from its right input, which is cast to
            // CollectingSearchScan.
            return searchRequestId.equals(((CollectingSearchScan)distRel.getRight()).getSearchRequestId().orElse(null));
        })
        .findFirst()
        .map(relNode -> {
            ElasticsearchNode esRel = (ElasticsearchNode)relNode;
            // If the current scan is a SearchScan or CollectingScan, the query becomes
            // distributed. Otherwise a CollectingSearchScan input gives a hash semi-join, a
            // CollectingScan input gives a distributed query, and an equality-join input gives a
            // broadcast DataPathQuery.
            if (currentRel instanceof SearchScan || currentRel instanceof CollectingScan) {
                return toDistributedQuery(esRel, joinQueryBuilder);
            }
            else if (relNode instanceof CollectingSearchScan) {
                return toJoinQuery(esRel, joinQueryBuilder);
            }
            else if (relNode instanceof CollectingScan) {
                return toDistributedQuery(esRel, joinQueryBuilder);
            }
            return toBroadcastQuery(esRel, joinQueryBuilder);
        });

        if (optionalJoin.isPresent()) {
            return optionalJoin.get();
        }

        // With no matching input, these scan kinds keep the join and rewrite its nested search
        // query recursively, so placeholders inside it are still resolved.
        if (currentRel instanceof SearchScan || currentRel instanceof CollectingScan) {
            // rewrite the nested search request of the join
            QueryBuilder rewritten = visit(joinQueryBuilder.getSearchRequest().source().query());
            joinQueryBuilder.getSearchRequest().source().query(rewritten);
            return joinQueryBuilder;
        }

        // Other scans get a match_all placeholder; rewriteQuery removes it at the top level and
        // leaves it in place when it is nested.
        pendingMatchAll = true;
        // placeholder query, dropped at the top level by rewriteQuery
        return new MatchAllQueryBuilder();
    }

    private QueryBuilder toJoinQuery(ElasticsearchNode input, JoinQueryBuilder joinQueryBuilder) {
        // Only the first join field is used; boost and query name are carried over.
        HashSemiJoinQueryBuilder rewrite = new HashSemiJoinQueryBuilder(joinQueryBuilder.getFields()[0]);
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        // The input must have an output identifier, because the query reads that output by job id
        // and identifier.
        rewrite.setJobAndInput(jobId, input.getDataOutputId().orElseThrow(() -> new PlannerException("Input is expected to have a data output id")));

        return rewrite;
    }

    private QueryBuilder toBroadcastQuery(ElasticsearchNode input, JoinQueryBuilder joinQueryBuilder) {
        DataPathQuery rewrite = new DataPathQuery();
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        rewrite.setJobAndInput(jobId, input.getDataOutputId().orElseThrow(() -> new PlannerException("Input is expected to have a data output id")));

        return rewrite;
    }

    private QueryBuilder toDistributedQuery(ElasticsearchNode input, JoinQueryBuilder joinQueryBuilder) {
        // The distributed join setting is read from the cluster settings each time a query is
        // rewritten.
        DistributedJoinQueryBuilder rewrite = new DistributedJoinQueryBuilder(joinQueryBuilder.getFields()[0], jobId, input.getDataOutputId().orElseThrow(() -> new PlannerException("Input is expected to have a data output id")), settings.get(DistributedJoinQueryBuilder.DISTRIBUTED_JOIN_SETTING));

        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());

        return rewrite;
    }
}
