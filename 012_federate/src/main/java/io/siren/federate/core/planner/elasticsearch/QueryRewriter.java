/*
 * Rewrites the query of each search scan so that join clauses point at data produced by the scan's
 * inputs. rewriteScan makes the scan current, passes its query through the inherited rewriteQuery,
 * stores the result back into the same request and clears the current scan. rewriteJoin reads the
 * current scan, so it only works while rewriteScan is running. A join that cannot be matched to an
 * input becomes match_all and raises a flag, which rewrite turns into a null result at depth one.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.index.query.BroadcastQueryBuilder;
import io.siren.federate.core.index.query.DataInputQuery;
import io.siren.federate.core.index.query.DistributedJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.query.QueryBuilderRewriter;

import java.util.Optional;
import java.util.UUID;

import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

public class QueryRewriter implements QueryBuilderRewriter {

    protected final ClusterSettings settings;

    protected final String jobId;

    /**
     * Scan whose query is being rewritten. It is set only for the duration of rewriteScan and is
     * null otherwise.
     */
    private TableSearchScan currentScan;

    /**
     * Nesting count of rewrite calls for the current scan; it is 1 in the outermost call.
     */
    private int depth;

    protected boolean matchAll = false; // was the query rewritten as a MatchAllQuery

    public QueryRewriter(ClusterSettings settings, String jobId) {
        this.settings = settings;
        this.jobId = jobId;
    }

    /**
     * Called for each scan so a flag or depth left from the previous scan does not leak into the
     * next one.
     */
    private void reset() {
        this.matchAll  = false;
        this.depth = 0;
    }

    public void rewriteScan(ElasticsearchRelNode rel) {
        if(rel instanceof TableSearchScan) {
            reset();
            currentScan = ((TableSearchScan) rel);
            QueryBuilder rewritten = this.rewriteQuery(currentScan.getSearchRequest().source().query());
            currentScan.getSearchRequest().source().query(rewritten);
            // The query was replaced in place on the existing request, so the digest is
            // recomputed.
            currentScan.recomputeDigest();
            currentScan = null;
        }
    }

    @Override
    public QueryBuilder rewrite(QueryBuilder queryBuilder) {
        depth++;
        QueryBuilder rewrittenClause  = rewriteQuery(queryBuilder);
        // If the flag was raised anywhere while rewriting this clause, the depth-1 call returns
        // null and clears it. Deeper calls return their result unchanged and leave the flag set
        // for the enclosing depth-1 call.
        if (matchAll && depth == 1) {
            this.matchAll = false;
            rewrittenClause = null;
        }
        depth--;
        return rewrittenClause;
    }

    @Override
    public QueryBuilder rewriteJoin(JoinQueryBuilder joinQueryBuilder) {
        UUID searchRequestId = joinQueryBuilder.getSearchRequestId() ;
        // Picks the first input whose search request id equals the join's. A CollectingSearchScan
        // or JdbcSearchRel is matched by its own id; a JoinRel is matched by the id of its right
        // input, which is cast to CollectingSearchScan.
        Optional<QueryBuilder> optionalJoin =
                currentScan.getInputs().stream()
                        .filter(relNode -> relNode instanceof JoinRel
                                || relNode instanceof CollectingSearchScan || relNode instanceof JdbcSearchRel)
                        .filter(relNode -> {
                            if (relNode instanceof CollectingSearchScan) {
                                final CollectingSearchScan broadcastRel = (CollectingSearchScan) relNode;
                                return searchRequestId.equals(broadcastRel.getSearchRequestId().orElse(null));
                            } else if (relNode instanceof JdbcSearchRel) {
                                final JdbcSearchRel broadcastRel = (JdbcSearchRel) relNode;
                                return searchRequestId.equals(broadcastRel.getSearchRequestId().orElse(null));
                            } else {
                                final JoinRel distRel = (JoinRel) relNode;
                                return searchRequestId.equals(((CollectingSearchScan) distRel.getRight()).getSearchRequestId().orElse(null));
                            }
                        })
                        .findFirst()
                        .map(relNode -> {
                                    final ElasticsearchRelNode esRel = (ElasticsearchRelNode) relNode;
                                    // The choice depends first on the current scan, then on the
                                    // input. SearchRel and JdbcSearchRel scans get a distributed
                                    // join. CollectingSearchScan and JdbcSearchRel inputs get a
                                    // data input query. JoinRel inputs get a broadcast query.
                                    if ( (this.currentScan instanceof  SearchRel) || (this.currentScan instanceof  JdbcSearchRel)) {
                                        // we have a join over the output of another search request
                                        return toDistributedJoinQuery(esRel, joinQueryBuilder);
                                    } else if (relNode instanceof   CollectingSearchScan || (relNode instanceof   JdbcSearchRel)) {
                                        return toPrimaryJoinQuery(esRel, joinQueryBuilder);
                                    } else {
                                        return toBroadcastJoinQuery(esRel, joinQueryBuilder);
                                    }
                                }
                        );
        if (optionalJoin.isPresent()) {
            return optionalJoin.get();
        }
        // in some circumstances we can not generate the join so we might have to default to match_all
        if ( (this.currentScan instanceof  SearchRel) || (this.currentScan instanceof  JdbcSearchRel)) {
            QueryBuilder rewritten = rewriteQuery(joinQueryBuilder.getSearchRequest().source().query());
            joinQueryBuilder.getSearchRequest().source().query(rewritten);
            return joinQueryBuilder;
        }
        this.matchAll = true;
        return new MatchAllQueryBuilder();
    }

    private QueryBuilder toPrimaryJoinQuery(ElasticsearchRelNode input, JoinQueryBuilder joinQueryBuilder) {
        // Only the first index name of the join is used as the target.
        final DataInputQuery rewrite = new DataInputQuery(joinQueryBuilder.getIndexNames()[0]);
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        // Every rewritten form needs the input's data output id; an input without one is a
        // planning error.
        rewrite.setJobAndDataId(jobId,
                input.getDataOutputId().orElseThrow(()->new PlannerException("Input is expected to have a data output id")));
        return rewrite;
    }

    private QueryBuilder toBroadcastJoinQuery(ElasticsearchRelNode input, JoinQueryBuilder joinQueryBuilder) {
        final BroadcastQueryBuilder rewrite = new BroadcastQueryBuilder();
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        // We expect the target relation to have a data id attached to it
        rewrite.setJobAndDataId(jobId,
                input.getDataOutputId().orElseThrow(()->new PlannerException("Input is expected to have a data output id")));
        return rewrite;
    }

    private QueryBuilder toDistributedJoinQuery(ElasticsearchRelNode input, JoinQueryBuilder joinQueryBuilder) {
        final DistributedJoinQueryBuilder rewrite = new DistributedJoinQueryBuilder(joinQueryBuilder.getIndexNames()[0], jobId,
                input.getDataOutputId().orElseThrow(()->new PlannerException("Input is expected to have a data output id")),
                settings.get(DistributedJoinQueryBuilder.PARTITIONS_SETTING));
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        return rewrite;
    }

}
