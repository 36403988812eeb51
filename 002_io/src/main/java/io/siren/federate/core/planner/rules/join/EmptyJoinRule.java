/*
 * Removes EmptyJoin inputs from a SirenTableScan and folds each one into the scan's query. In that
 * query, the join clause with the same target id becomes a match-none query. A private
 * QueryRewriter holds the target id being handled. The loop sets that id before each rewrite and
 * feeds the query from one rewrite into the next. The scan is then copied with the remaining
 * inputs and the rewritten query.
 */
package io.siren.federate.core.planner.rules.join;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.rel.EmptyJoin;
import io.siren.federate.core.planner.rel.SirenTableScan;
import io.siren.federate.core.planner.plan.QueryRewriter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

public class EmptyJoinRule extends RelOptRule {

    public final static EmptyJoinRule INSTANCE = new EmptyJoinRule();

    EmptyJoinRule() {
        // The unordered child operand lets the rule fire when any one of the scan's inputs is an
        // EmptyJoin, not only the first.
        super(operand(SirenTableScan.class, unordered(operand(EmptyJoin.class, none()))),
                EmptyJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        // One rewriter instance is reused for every EmptyJoin input. Its targetId is overwritten
        // on each pass.
        final EmptyJoinQueryRewriter emptyJoinRewriter = new EmptyJoinQueryRewriter();
        final SirenTableScan origScan = call.rel(0);
        final List<RelNode> inputs = call.getChildRels(origScan);
        assert inputs != null;
        QueryBuilder queryBuilder = origScan.getScanInfo().source().query();

        final List<RelNode> newInputs = new ArrayList<>();
        // Example: with inputs [A, EmptyJoin(t1), B, EmptyJoin(t2)], newInputs becomes [A, B]. The
        // query is first rewritten for t1, and that result is then rewritten for t2.
        for (RelNode input : inputs) {
            if (input instanceof EmptyJoin) {
                emptyJoinRewriter.targetId = ((EmptyJoin)input).getTargetId();
                queryBuilder = emptyJoinRewriter.rewrite(queryBuilder);
            }
            else {
                newInputs.add(input);
            }
        }
        // This check runs only when assertions are enabled. It guards against copying a scan whose
        // input list did not shrink.
        assert newInputs.size() < inputs.size() : "planner promised us at least one LogicalEmptyJoin child";
        call.transformTo(origScan.copy(origScan.getTraitSet(), newInputs, origScan.withQuery(queryBuilder),
                origScan.getElementType(), origScan.getRowType(), origScan.getColumnMappings()));
    }

    private class EmptyJoinQueryRewriter implements QueryRewriter {
        private UUID targetId;

        /**
         * Called with join queries found in the query being rewritten. A join is replaced only
         * when its target id equals the id set by onMatch.
         */
        @Override
        public QueryBuilder rewrite(JoinQueryBuilder joinQueryBuilder) {
            if (joinQueryBuilder.getTargetId().equals(targetId)) {
                return new MatchNoneQueryBuilder();
            }
            else {
                return joinQueryBuilder;
            }
        }
    }
}
