/*
 * Removes empty-join children from a table scan: each join query inside the scan's query whose id
 * matches one of those children becomes a match-none query, and the scan is copied with those
 * children dropped. The rule fires only on a scan with at least one LogicalEmptyJoin child, and
 * one rewriter is reused across the children by resetting its join id before each rewrite.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.rel.LogicalEmptyJoin;
import io.siren.federate.core.planner.rel.TableScanNode;
import io.siren.federate.core.planner.rewrite.QueryRewriter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * let us remove the EmptyJoins leaves
 */
public class EmptyJoinRule extends RelOptRule {

    public static final EmptyJoinRule INSTANCE = new EmptyJoinRule();

    EmptyJoinRule () {
        super(
                operand(TableScanNode.class,
                        unordered(operand(LogicalEmptyJoin.class, RelOptRule.none()))),
                EmptyJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall relOptRuleCall) {
        EmptyJoinRewriter rewriter = new EmptyJoinRewriter();

        TableScanNode origScan = relOptRuleCall.rel(0);
        List<RelNode> inputs = relOptRuleCall.getChildRels(origScan);

        assert inputs != null;

        QueryBuilder queryBuilder = origScan.getQuery();

        List<RelNode> newInputs = new ArrayList<>();
        for (RelNode input : inputs) {
            if (input instanceof LogicalEmptyJoin) {
                // joinId must be set before rewriteQuery runs, since rewrite compares against it;
                // the rewrites chain on queryBuilder, so with two empty children both join ids end
                // up as match-none queries.
                rewriter.joinId = ((LogicalEmptyJoin) input).getJoinId();

                queryBuilder = rewriter.rewriteQuery(queryBuilder);
            } else {
                newInputs.add(input);
            }
        }

        // we rely on the fact that this should never over-match here
        assert (newInputs.size() < inputs.size()) : "planner promised us at least one LogicalEmptyJoin child";
        // The copy keeps the scan's traits, element type, row type and column mappings; only the
        // inputs and the call built from the rewritten query change.
        relOptRuleCall.transformTo(
                origScan.copyScan(
                        origScan.getTraitSet(),
                        newInputs,
                        origScan.createCall(queryBuilder),
                        origScan.getElementType(),
                        origScan.getRowType(),
                        origScan.getColumnMappings()));

    }


    private class EmptyJoinRewriter implements QueryRewriter {
        private UUID joinId;

        @Override
        public QueryBuilder rewrite(JoinQueryBuilder query) {
            // Join queries carrying any other id are returned as they are, so only the join tied
            // to the current empty child is emptied.
            if (query.getJoinId().equals(joinId)) {
                return new MatchNoneQueryBuilder();
            }

            return query;
        }
    }
}
