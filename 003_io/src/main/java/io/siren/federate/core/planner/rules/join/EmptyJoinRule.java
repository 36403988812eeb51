/*
 * Rewrites a DatasourceScan that has EmptyJoin children. Each such child's join id turns the
 * matching join queries in the scan's query into match_none, and the scan is rebuilt without those
 * children. A single rewriter is reused for every child, with its joinId field set before each
 * pass, so the passes apply one after another to the same query.
 */
package io.siren.federate.core.planner.rules.join;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.rel.DatasourceScan;
import io.siren.federate.core.planner.rel.EmptyJoin;
import io.siren.federate.core.planner.rewrite.JoinQueryRewriter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Removes the {@link EmptyJoin} children of a scan and replaces the matching join queries
 * in the scan's query with match_none queries.
 */
public class EmptyJoinRule extends RelOptRule {

    public static final EmptyJoinRule INSTANCE = new EmptyJoinRule();

    EmptyJoinRule() {
        super(operand(DatasourceScan.class,
            unordered(operand(EmptyJoin.class, none()))
        ), EmptyJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(final RelOptRuleCall call) {
        EmptyJoinRewriter emptyJoinRewriter = new EmptyJoinRewriter();
        // For example, children [EmptyJoin a, S, EmptyJoin b] produce a query rewritten twice,
        // once for a and once for b, and the new inputs [S].
        final DatasourceScan origScan = call.rel(0);
        final List<RelNode> inputs = call.getChildRels(origScan);
        assert inputs != null;
        QueryBuilder queryBuilder = origScan.getSearchRequest().source().query();
        List<RelNode> newInputs = new ArrayList<>();
        for (RelNode input : inputs) {
            if (input instanceof EmptyJoin) {
                emptyJoinRewriter.joinId = ((EmptyJoin) input).getJoinId();
                queryBuilder = emptyJoinRewriter.rewrite(queryBuilder);
            } else {
                newInputs.add(input);
            }
        }
        // The rule's operand requires an EmptyJoin child, so at least one input must have been
        // dropped.
        assert newInputs.size() < inputs.size() : "planner promised us at least one LogicalEmptyJoin child";
        // Only the inputs and the query change. Traits, element type, row type and column mappings
        // are copied from the original scan.
        call.transformTo(origScan.copyScan(
            origScan.getTraitSet(),
            newInputs,
            origScan.createCall(queryBuilder),
            origScan.getElementType(),
            origScan.getRowType(),
            origScan.getColumnMappings()));
    }

    private class EmptyJoinRewriter implements JoinQueryRewriter {
        private UUID joinId;

        @Override
        public QueryBuilder rewriteJoin(JoinQueryBuilder joinQueryBuilder) {
            if (joinQueryBuilder.getJoinId().equals(joinId)) {
                return new MatchNoneQueryBuilder();
            } else {
                return joinQueryBuilder;
            }
        }
    }

}
