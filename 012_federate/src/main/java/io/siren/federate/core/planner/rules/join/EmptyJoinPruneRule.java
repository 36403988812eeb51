package io.siren.federate.core.planner.rules.join;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.rel.EmptyJoin;
import io.siren.federate.core.planner.rel.FederateScanFactory;
import io.siren.federate.core.planner.rewrite.QueryBuilderRewriter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

public class EmptyJoinPruneRule extends RelOptRule {

    public static final EmptyJoinPruneRule INSTANCE = new EmptyJoinPruneRule();

    EmptyJoinPruneRule() {
        // Matches a scan that has at least one EmptyJoin among its inputs.
        super(operand(FederateScanFactory.class, unordered(operand(EmptyJoin.class, none()))), EmptyJoinPruneRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        // One rewriter is reused for every EmptyJoin child, and its joinId is reset before each
        // rewrite.
        EmptyJoinRewriter emptyJoinRewriter = new EmptyJoinRewriter();

        FederateScanFactory origScan = call.rel(0);
        List<RelNode> inputs = call.getChildRels(origScan);
        assert inputs != null;
        QueryBuilder queryBuilder = origScan.getSearchRequest().source().query();
        List<RelNode> newInputs = new ArrayList<>();
        for(RelNode input : inputs) {
            if (input instanceof EmptyJoin) {
                emptyJoinRewriter.joinId = ((EmptyJoin) input).getJoinId();
                // Rewrites accumulate. Each EmptyJoin child turns the join query carrying its id
                // into match_none within the running query.
                queryBuilder = emptyJoinRewriter.rewriteQuery(queryBuilder);

            }else {
                // Every other child stays an input of the scan, in its original order.
                newInputs.add(input);
            }
        }
        assert newInputs.size() < inputs.size() : "planner promised us at least one LogicalEmptyJoin child";
        // The new scan keeps traits, element type, row type and mappings, with fewer inputs and
        // the rewritten query.
        call.transformTo(origScan.copyScan(origScan.getTraitSet(), newInputs, origScan.withQuery(queryBuilder), origScan.getElementType(),  origScan.getRowType(), origScan.getColumnMappings()));
    }

    private class EmptyJoinRewriter implements QueryBuilderRewriter {

        private UUID joinId;

        @Override
        public QueryBuilder rewrite(JoinQueryBuilder joinQueryBuilder) {
            if (joinQueryBuilder.getJoinId().equals(this.joinId)) {
                return new MatchNoneQueryBuilder();
            }
            // A join query with any other id is returned unchanged.
            return joinQueryBuilder;
        }
    }
}
