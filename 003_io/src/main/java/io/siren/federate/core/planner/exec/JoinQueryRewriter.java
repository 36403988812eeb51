/*
 * Rewrites join clauses in a scan's query into queries that read the data output of the matching
 * input relation. rewriteScan sets currentScan, runs the inherited rewrite over the scan's query,
 * writes the result back into the scan's request and recomputes the digest. rewriteJoin and
 * rewriteClause read currentScan and the shared flag, so they only work while rewriteScan is
 * running, and the instance holds state for one scan at a time. A join is matched to an input by
 * comparing its search request id with the input's request id.
 */
package io.siren.federate.core.planner.exec;

import io.siren.federate.core.index.query.DataLookupQueryBuilder;
import io.siren.federate.core.index.query.DataTermQueryBuilder;
import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.PlannerException;
import io.siren.federate.core.planner.rewrite.QueryRewriter;

import java.util.Optional;
import java.util.UUID;

import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

public class JoinQueryRewriter implements QueryRewriter {

    /**
     * Read on each limited rewrite to get the DataTermsQueryBuilder.MAX_VALUES limit.
     */
    protected final ClusterSettings settings;

    protected final String jobId;

    /**
     * Non-null only inside rewriteScan; rewriteJoin dereferences it.
     */
    private TableSearchScan currentScan;

    /**
     * Nesting level of rewriteClause calls; 1 means an outermost clause.
     */
    private int rewriteDepth;

    /**
     * Set when a join could not be matched to an input of the current scan; the enclosing
     * top-level clause is then dropped.
     */
    protected boolean matchAllPending = false;

    public JoinQueryRewriter(ClusterSettings settings, String jobId) {
        this.settings = settings;
        this.jobId = jobId;
    }

    /**
     * Clears state left by a previous scan, so a pending flag cannot remove a clause of the next
     * scan.
     */
    private void reset() {
        this.matchAllPending = false;
        this.rewriteDepth = 0;
    }

    public void rewriteScan(DistributedConvention rel) {
        if (rel instanceof TableSearchScan) {
            reset();
            this.currentScan = (TableSearchScan) rel;

            QueryBuilder rewritten = rewrite(currentScan.getSearchRequest().source().query());
            currentScan.getSearchRequest().source().query(rewritten);
            // The digest includes the request JSON printed by explainTerms, so it must be
            // refreshed after the query changes.
            currentScan.recomputeDigest();

            currentScan = null;
        }
    }

    @Override
    public QueryBuilder rewriteClause(QueryBuilder queryBuilder) {
        rewriteDepth++;
        QueryBuilder rewrittenClause = rewrite(queryBuilder);

        // Example: an outer clause holds a nested clause with an unmatched join. The nested call
        // runs at depth 2 and leaves the flag set. When the outer call returns at depth 1, the
        // flag is consumed and null is returned for the outer clause, so later clauses start with
        // the flag false.
        if (matchAllPending && rewriteDepth == 1) {
            matchAllPending = false;
            rewrittenClause = null;
        }

        rewriteDepth--;
        return rewrittenClause;
    }

    @Override
    public QueryBuilder rewriteJoin(JoinQueryBuilder joinQueryBuilder) {
        final UUID searchRequestId = joinQueryBuilder.getSearchRequestId();

        // The first input whose request id equals the join's id wins; a DistributedTask is matched
        // through its right side, cast to CollectorScan.
        Optional<QueryBuilder> optionalJoin = currentScan.getInputs().stream()
                .filter(relNode -> {
                    if (relNode instanceof CollectorScan) {
                        CollectorScan broadcastRel = (CollectorScan) relNode;
                        return searchRequestId.equals(broadcastRel.getRequestId().orElse(null));
                    } else if (relNode instanceof BroadcastScan) {
                        BroadcastScan broadcastRel = (BroadcastScan) relNode;
                        return searchRequestId.equals(broadcastRel.getRequestId().orElse(null));
                    } else if (relNode instanceof DistributedTask) {
                        DistributedTask distRel = (DistributedTask) relNode;
                        return searchRequestId.equals(((CollectorScan) distRel.getRight()).getRequestId().orElse(null));
                    } else {
                        return false;
                    }
                })
                .findFirst()
                .map(relNode -> {
                    DistributedConvention esRel = (DistributedConvention) relNode;
                    // The current scan's type decides first: a sharded or broadcast scan always
                    // gets the limited terms query. Otherwise a CollectorScan or BroadcastScan
                    // input gives a lookup query, and a DistributedTask input gives a term query.
                    if (currentScan instanceof ShardedSearchScan
                    || currentScan instanceof BroadcastScan) {
                        return buildLimitedQuery(esRel, joinQueryBuilder);
                    } else if (relNode instanceof CollectorScan
                    || relNode instanceof BroadcastScan) {
                        return buildBroadcastQuery(esRel, joinQueryBuilder);
                    } else {
                        return buildTermsQuery(esRel, joinQueryBuilder);
                    }
                });

        if (optionalJoin.isPresent()) {
            return optionalJoin.get();
        } else {
            // With no matching input, sharded and broadcast scans keep the join but rewrite its
            // own nested request with the same currentScan. Other scans get a match_all
            // placeholder and set the flag.
            if (currentScan instanceof ShardedSearchScan
                    || currentScan instanceof BroadcastScan) {
                QueryBuilder rewritten = rewrite(joinQueryBuilder.getSearchRequest().source().query());
                joinQueryBuilder.getSearchRequest().source().query(rewritten);

                return joinQueryBuilder;
            } else {
                matchAllPending = true;
                return new MatchAllQueryBuilder();
            }
        }
    }

    private QueryBuilder buildBroadcastQuery(DistributedConvention input, JoinQueryBuilder joinQueryBuilder) {
        // Only the first join field is used; boost and query name are copied so scoring and named
        // matches are kept.
        DataLookupQueryBuilder rewrite = new DataLookupQueryBuilder(joinQueryBuilder.getFields()[0]);
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        rewrite.setSource(
                jobId,
                input.getDataOutputId().orElseThrow(() -> new PlannerException("Input is expected to have a data output id"))
        );

        return rewrite;
    }

    private QueryBuilder buildTermsQuery(DistributedConvention input, JoinQueryBuilder joinQueryBuilder) {
        DataTermQueryBuilder rewrite = new DataTermQueryBuilder();
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());
        rewrite.setSource(
                jobId,
                input.getDataOutputId().orElseThrow(() -> new PlannerException("Input is expected to have a data output id"))
        );

        return rewrite;
    }

    private QueryBuilder buildLimitedQuery(DistributedConvention input, JoinQueryBuilder joinQueryBuilder) {
        // Read from the current cluster settings on each call rather than cached in the instance.
        int maxValues = settings.get(DataTermsQueryBuilder.MAX_VALUES);
        DataTermsQueryBuilder rewrite = new DataTermsQueryBuilder(
                joinQueryBuilder.getFields()[0],
                jobId,
                input.getDataOutputId().orElseThrow(() -> new PlannerException("Input is expected to have a data output id")),
                maxValues
        );
        rewrite.boost(joinQueryBuilder.boost());
        rewrite.queryName(joinQueryBuilder.queryName());

        return rewrite;
    }

}
