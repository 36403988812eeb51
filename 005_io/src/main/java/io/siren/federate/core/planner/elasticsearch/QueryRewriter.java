/*
 * Rewrites the query of a TableSearchScan so that join placeholders become concrete join queries
 * reading the data output of the matching input relation. rewriteRel resets the per-relation
 * state, points currentRel at the scan, writes the rewritten query back and recomputes the digest.
 * rewriteJoin picks the first input whose plan settings equal the join position and chooses the
 * query type from the kind of the current relation and of the input. When no input matches, it
 * either rewrites the placeholder's nested search or flags a null rewrite, which rewriteClause
 * applies at depth 1. currentRel, depth and the flag are held on the instance and reset at the
 * start of each rewriteRel.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.core.index.query.BroadcastJoinQuery;
import io.siren.federate.core.index.query.IndexJoinQuery;
import io.siren.federate.core.index.query.JoinByIdsQuery;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.TermsJoinQuery2;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.join.JoinPosition;
import io.siren.federate.core.planner.join.JoinQueryReplacer;

import java.util.Optional;

import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Rewrites queries - most notably, replacing join placeholders with proper
 * filters on the data of the joined relations.
 */
public class QueryRewriter implements JoinQueryReplacer {

    protected final ClusterSettings clusterSettings;
    protected final String jobId;
    /**
     * The scan being rewritten. It is set only while rewriteRel runs, and rewriteJoin reads its
     * inputs.
     */
    private TableSearchScan currentRel;

    /**
     * Set when a join without a matching input asks for a null rewrite: the
     * join is first replaced by a match all query, and the enclosing clause at
     * depth 1 is then rewritten as null.
     */
    protected boolean nullRewriteRequested = false;

    // Nesting depth of the clause rewrites
    private int depth;

    public QueryRewriter(ClusterSettings clusterSettings, String jobId) {
        this.clusterSettings = clusterSettings;
        this.jobId = jobId;
    }

    private void resetState() {
        nullRewriteRequested = false;
        depth = 0;
    }

    /**
     * Relations other than TableSearchScan are left untouched.
     */
    public void rewriteRel(ElasticsearchRel rel) {
        if (rel instanceof TableSearchScan) {
            // Clears a null rewrite flag or depth left over from a previous relation.
            resetState();

            currentRel = (TableSearchScan) rel;
            QueryBuilder rewritten = rewriteQuery(
                    (QueryBuilder) currentRel.getSearchRequest().source().query()
            );
            currentRel.getSearchRequest().source().query(rewritten);
            // The search request was changed in place, so the digest is recomputed to reflect the
            // new query.
            currentRel.recomputeDigest();
            currentRel = null;
        }
    }

    /**
     * Rewrites a clause. If a join within it requested a null rewrite, the
     * clause at depth 1 is rewritten as null.
     */
    @Override
    public QueryBuilder rewriteClause(QueryBuilder queryBuilder) {
        QueryBuilder rewrittenClause;
        // depth counts nested clause rewrites, and only the outermost clause consumes the flag.
        // For example, if clause A holds clause B holding an unmatched join, B keeps its match all
        // at depth 2. Back at depth 1, A becomes null and the flag is cleared.
        depth++;
        QueryBuilder q = rewriteQuery(queryBuilder);

        // Only do a null rewrite here when we're at depth 1
        if (nullRewriteRequested && depth == 1) {
            nullRewriteRequested = false;
            q = null;
        }

        rewrittenClause = q;
        depth--;
        return rewrittenClause;
    }

    @Override
    public QueryBuilder rewriteJoin(JoinQueryBuilder joinQueryBuilder) {
        JoinPosition joinPosition = joinQueryBuilder.getJoinPosition();

        // CollectorRel2 and CollectorRel compare their own plan settings with the join position. A
        // DistributedJoin compares its right relation's plan settings. Any other input never
        // matches, and only the first match is used.
        Optional<QueryBuilder> optionalJoin = currentRel.getInputs().stream()
                .filter(relNode -> {
                    if (relNode instanceof CollectorRel2) {
                        CollectorRel2 broadcastRel = (CollectorRel2) relNode;
                        return joinPosition.equals(broadcastRel.getPlanSettings());
                    } else if (relNode instanceof CollectorRel) {
                        CollectorRel broadcastRel = (CollectorRel) relNode;
                        return joinPosition.equals(broadcastRel.getPlanSettings());
                    } else if (relNode instanceof DistributedJoin) {
                        DistributedJoin distRel = (DistributedJoin) relNode;
                        return joinPosition.equals(distRel.getRightRel().getPlanSettings());
                    }
                    return false;
                })
                .findFirst().map(relNode -> {
                    ElasticsearchRel esRel = (ElasticsearchRel) relNode;

                    // For a SearchRel or CollectorRel being rewritten, every match becomes a terms
                    // join capped by the max values setting. Otherwise, collector inputs get an
                    // index join for INDEX_JOIN or a join by ids for any other algorithm, and
                    // distributed joins get a broadcast join query.
                    if (currentRel instanceof SearchRel || currentRel instanceof CollectorRel) {
                        return rewriteWithMaxValues(esRel, joinQueryBuilder);
                    } else {
                        if (relNode instanceof CollectorRel2 || relNode instanceof CollectorRel) {
                            if (JoinQueryBuilder.AlgoType.INDEX_JOIN.equals(((TableSearchScan) relNode).getCollectorSettings().getAlgoType())) {
                                return rewriteWithIndexJoin(esRel, joinQueryBuilder);
                            }
                            return rewriteWithJoin(esRel, joinQueryBuilder);
                        }
                        return rewriteWithBroadcast(esRel, joinQueryBuilder);
                    }
                });

        if (optionalJoin.isPresent()) {
            return optionalJoin.get();
        }

        // No input matched. For SearchRel and CollectorRel, the placeholder is kept but its own
        // nested search query is rewritten. Any other relation gets match all and flags the
        // enclosing top-level clause to become null.
        if (currentRel instanceof SearchRel || currentRel instanceof CollectorRel) {
            QueryBuilder rewritten = rewriteQuery((QueryBuilder) joinQueryBuilder
                    .getSearchRequest().source().query());
            joinQueryBuilder.getSearchRequest().source().query(rewritten);

            return joinQueryBuilder;
        } else {
            nullRewriteRequested = true;
            return new MatchAllQueryBuilder();
        }
    }


    private QueryBuilder rewriteWithJoin(ElasticsearchRel input,
                                         JoinQueryBuilder joinQueryBuilder) {
        DataId inputDataId = input.getDataOutputId()
                .orElseThrow(() -> new PlannerException("Input is expected to have a data output id"));
        // Only the first join path is used. The boost and query name of the placeholder are
        // copied, so scoring and named-query reporting carry over to the rewrite.
        JoinByIdsQuery rewrite = new JoinByIdsQuery(joinQueryBuilder.getJoinPaths()[0],
                this.jobId, inputDataId,
                joinQueryBuilder.getJoinPosition());
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

    private QueryBuilder rewriteWithBroadcast(ElasticsearchRel input,
                                              JoinQueryBuilder joinQueryBuilder) {
        DataId inputDataId = input.getDataOutputId()
                .orElseThrow(() -> new PlannerException("Input is expected to have a data output id"));
        BroadcastJoinQuery rewrite = new BroadcastJoinQuery(this.jobId, inputDataId,
                joinQueryBuilder.getJoinPosition());
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

    private QueryBuilder rewriteWithMaxValues(ElasticsearchRel input,
                                              JoinQueryBuilder joinQueryBuilder) {
        // The cap on values is read from cluster settings each time a terms join is built.
        int maxValues = clusterSettings.get(ConnectorSettings.MAX_VALUES_SETTING);
        DataId inputDataId = input.getDataOutputId()
                .orElseThrow(() -> new PlannerException("Input is expected to have a data output id"));
        TermsJoinQuery2 rewrite = new TermsJoinQuery2(joinQueryBuilder.getJoinPaths()[0],
                this.jobId, inputDataId,
                maxValues, joinQueryBuilder.getJoinPosition());
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

    private QueryBuilder rewriteWithIndexJoin(ElasticsearchRel input,
                                              JoinQueryBuilder joinQueryBuilder) {
        // Builds the index join on the first join path, with the input's data output id and the
        // join position, and copies the boost and query name like the other rewrites.
        IndexJoinQuery rewrite = new IndexJoinQuery(joinQueryBuilder.getJoinPaths()[0],
                this.jobId, input.getDataOutputId().get(),
                joinQueryBuilder.getJoinPosition());
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }


}
