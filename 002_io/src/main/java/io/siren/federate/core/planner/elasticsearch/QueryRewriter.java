/*
 * Rewrites the query of each ElasticsearchRel2 it visits, replacing join clauses with queries that
 * read the data output of the matching input relation. The state in currentRel, depth and skipped
 * belongs to the relation being rewritten and is reset for each one, so one instance rewrites one
 * relation at a time.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.core.index.query.JoinFilterQuery;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQuery;
import io.siren.federate.core.index.query.JoinTermsQuery;
import io.siren.federate.core.planner.PlannerException;

import java.util.Optional;
import java.util.UUID;

import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Rewrites the queries of elasticsearch relations.
 * It converts a JoinQueryBuilder into a query over the data output of the
 * matching input. It is also responsible for removing clauses when there is no join.
 *
 * When it encounters a join query it searches for the matching rel among
 * its inputs. Depending on the type of the current and underlying rel, it creates
 * a terms query, a join query or a join filter.
 *
 */
public class QueryRewriter implements io.siren.federate.core.planner.rewriter.QueryBuilderRewriter {

    protected final ClusterSettings settings;

    protected final String jobId;

    /**
     * Set only while rewrite(ElasticsearchRel) runs; rewriteJoin reads its inputs and its type to
     * pick the replacement.
     */
    private ElasticsearchRel2 currentRel;

    /**
     * Nesting level of rewriteClause calls; 1 means a clause at the first level of the query.
     */
    private int depth;

    protected boolean skipped = false;

    public QueryRewriter(ClusterSettings settings, String jobId) {
        this.settings = settings;
        this.jobId = jobId;
    }

    private void reset() {
        skipped = false;
        depth = 0;
    }

    public void rewrite(ElasticsearchRel toRewrite) {
        if (toRewrite instanceof ElasticsearchRel2) {
            // Clearing depth and skipped first keeps a flag left over from another relation from
            // dropping a clause here.
            reset();

            currentRel = (ElasticsearchRel2) toRewrite;

            QueryBuilder rewritten = rewrite((QueryBuilder) currentRel.getSearchRequest().source().query());
            currentRel.getSearchRequest().source().query(rewritten);
            // The query was changed in place, so the relation's digest is recomputed to match it.
            currentRel.recomputeDigest();
            currentRel = null;
        }
    }

    @Override
    public QueryBuilder rewriteClause(QueryBuilder clauseQueryBuilder) {
        depth++;
        QueryBuilder rewrittenClause = rewrite(clauseQueryBuilder);
        // A join with no matching input sets skipped; at depth 1 the whole clause is dropped by
        // returning null, while deeper clauses keep the match-all. For example, a first-level
        // clause holding an unmatched join returns null here, and skipped is cleared for the next
        // clause.
        if (skipped && depth == 1) {
            skipped = false;
            rewrittenClause = null;
        }
        depth--;
        return rewrittenClause;
    }

    @Override
    public QueryBuilder rewriteJoin(JoinQueryBuilder copy) {
        UUID searchRequestId = copy.getSearchRequestId();
        //noinspection SimplifiableIfStatement
        Optional<QueryBuilder> optionalJoin = currentRel.getInputs().stream().filter(relNode -> {
            if (relNode instanceof ElasticsearchCollector) {
                ElasticsearchCollector broadcastRel = (ElasticsearchCollector) relNode;
                return searchRequestId.equals(broadcastRel.getRequestId().orElse(null));
            } else if (relNode instanceof JdbcSearchRel) {
                JdbcSearchRel broadcastRel = (JdbcSearchRel) relNode;
                return searchRequestId.equals(broadcastRel.getRequestId().orElse(null));
            } else if (relNode instanceof DistributedJoinRel){
                DistributedJoinRel distRel = (DistributedJoinRel) relNode;
                return searchRequestId.equals(((ElasticsearchCollector)distRel.getRight()).getRequestId().orElse(null));
            }
            return false;
        }).findFirst().map(relNode -> {
            ElasticsearchRel esRel = (ElasticsearchRel) relNode;
            // A SearchRel or JdbcSearchRel being rewritten gets a terms query; otherwise a
            // collector or JDBC input yields a join query, and a distributed join input yields a
            // join filter.
            if (currentRel instanceof SearchRel || currentRel instanceof JdbcSearchRel) {
                return toTermsQuery(esRel, copy);
            }
            return (relNode instanceof ElasticsearchCollector || relNode instanceof JdbcSearchRel) ? toJoinQuery(esRel, copy) : toFilterQuery(esRel, copy);
        });

        if (optionalJoin.isPresent()) {
            return optionalJoin.get();
        } else if (currentRel instanceof SearchRel || currentRel instanceof JdbcSearchRel) {
            QueryBuilder rewritten = rewrite((QueryBuilder) copy.getSearchRequest().source().query());
            copy.getSearchRequest().source().query(rewritten);
            return copy;
        } else {
            skipped = true;
            return new MatchAllQueryBuilder();
        }
    }

    private QueryBuilder toJoinQuery(ElasticsearchRel input, JoinQueryBuilder copy) {
        JoinQuery rewrite = new JoinQuery(copy.getFieldNames()[0]);
        rewrite.boost(copy.boost());
        rewrite.queryName(copy.queryName());
        rewrite.setSource(this.jobId, input.getDataOutputId().orElseThrow(() -> new PlannerException("Input is expected to have a data output id")));
        return rewrite;
    }

    private QueryBuilder toFilterQuery(ElasticsearchRel input, JoinQueryBuilder copy) {
        JoinFilterQuery rewrite = new JoinFilterQuery();
        rewrite.boost(copy.boost());
        rewrite.queryName(copy.queryName());
        rewrite.setSource(this.jobId, input.getDataOutputId().orElseThrow(() -> new PlannerException("Input is expected to have a data output id")));
        return rewrite;
    }

    private QueryBuilder toTermsQuery(ElasticsearchRel input, JoinQueryBuilder copy) {
        // The MAX_TERMS cluster setting bounds how many values the terms query may take from the
        // input's output.
        int maxValues = this.settings.get(ConnectorSettings.MAX_TERMS);

        JoinTermsQuery rewrite = new JoinTermsQuery(copy.getFieldNames()[0], this.jobId, input.getDataOutputId().orElseThrow(() -> new PlannerException("Input is expected to have a data output id")), maxValues);
        rewrite.boost(copy.boost());
        rewrite.queryName(copy.queryName());

        return rewrite;
    }

}
