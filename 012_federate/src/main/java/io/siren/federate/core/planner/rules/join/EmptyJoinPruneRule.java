package io.siren.federate.core.planner.rules.join;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.join.JoinPosition;
import io.siren.federate.core.planner.join.JoinQueryReplacer;
import io.siren.federate.core.planner.rel.JoinPositionScan;
import io.siren.federate.core.planner.rel.SearchScan;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

public class EmptyJoinPruneRule extends RelOptRule {

    public static final EmptyJoinPruneRule INSTANCE = new EmptyJoinPruneRule();

    EmptyJoinPruneRule() {
        // Matches a scan that has at least one empty join (a JoinPositionScan) among its inputs.
        super(operand(SearchScan.class, unordered(operand(JoinPositionScan.class, none()))), EmptyJoinPruneRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        // One rewriter is reused for every empty join child, and its joinId is reset before each
        // rewrite.
        EmptyJoinRewriter emptyJoinRewriter = new EmptyJoinRewriter();

        SearchScan origScan = call.rel(0);
        List<RelNode> inputs = call.getChildRels(origScan);
        assert inputs != null;
        QueryBuilder queryBuilder = origScan.getSearchRequest().source().query();
        List<RelNode> newInputs = new ArrayList<>();
        for(RelNode input : inputs) {
            if (input instanceof JoinPositionScan) {
                emptyJoinRewriter.joinId = ((JoinPositionScan) input).getJoinPosition();
                // Rewrites accumulate. Each empty join child turns the join query at its position
                // into match_none within the running query.
                queryBuilder = emptyJoinRewriter.replace(queryBuilder);

            }else {
                // Every other child stays an input of the scan, in its original order.
                newInputs.add(input);
            }
        }
        assert newInputs.size() < inputs.size() : "planner promised us at least one LogicalEmptyJoin child";
        // The new scan keeps traits, element type, row type and mappings, with fewer inputs and
        // the rewritten query.
        call.transformTo(origScan.copyWith(origScan.getTraitSet(), newInputs, origScan.applyQuery(queryBuilder), origScan.getElementType(),  origScan.getRowType(), origScan.getColumnMappings()));
    }

    private class EmptyJoinRewriter implements JoinQueryReplacer {

        private JoinPosition joinId;

        @Override
        public QueryBuilder replaceJoinQuery(JoinQueryBuilder joinQueryBuilder) {
            if (joinQueryBuilder.getJoinPosition().equals(this.joinId)) {
                return new MatchNoneQueryBuilder();
            }
            // A join query at any other position is returned unchanged.
            return joinQueryBuilder;
        }
    }
}
