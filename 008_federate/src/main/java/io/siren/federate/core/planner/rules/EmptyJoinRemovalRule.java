/*
 * Removes childless JoinPositionRel inputs from a scan and turns the matching join clauses in its
 * request into match-none queries. For each such child, the shared rewriter is pointed at that
 * child's Dewey path, then the query and, when present, the aggregations are rewritten; every
 * other child is kept as an input. The matched scan is then replaced by a copy holding the
 * remaining inputs and the rewritten request.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.join2.JoinPositionRel;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.rewrite.QueryRewriter2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;

public final class EmptyJoinRemovalRule extends RelOptRule {

    public final static EmptyJoinRemovalRule INSTANCE = new EmptyJoinRemovalRule();

    private EmptyJoinRemovalRule() {
        super(operand(SirenTableFunctionScan.class, unordered(
                         operand(JoinPositionRel.class, none()))),
                         EmptyJoinRemovalRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        // One rewriter is reused for every empty join, so its emptyJoin field must be set before
        // each rewrite call.
        EmptyJoinRewriter emptyJoinRewriter = new EmptyJoinRewriter();
        SirenTableFunctionScan origScan = call.rel(0);
        List<RelNode> inputs = call.getChildRels(origScan);
        assert inputs != null;
        List<RelNode> newInputs = new ArrayList<>();
        // The query and aggs are threaded through the loop, so each rewrite builds on the previous
        // one; with two empty joins, both clauses end up match-none.
        QueryBuilder queryBuilder = origScan.getSearchRequest().source().query();
        AggregatorFactories.Builder aggs = origScan.getSearchRequest().source().aggregations();
        Map<String, Object> runtimeMappings = origScan.getSearchRequest().source().runtimeMappings();
        for (RelNode input : inputs) {
            if (input instanceof JoinPositionRel) {
                emptyJoinRewriter.emptyJoin = ((JoinPositionRel) input).getJoinPosition();
                queryBuilder = emptyJoinRewriter.rewriteQuery(queryBuilder, runtimeMappings);
                // Aggregations are optional in a search source, so a null value is left as it is.
                if (aggs != null) {
                    aggs = emptyJoinRewriter.rewriteAggregations(aggs, runtimeMappings);
                }
            } else {
                newInputs.add(input);
            }
        }
        // The unordered operand only matches when at least one child is a JoinPositionRel, so the
        // new input list is strictly shorter.
        assert newInputs.size() < inputs.size() : "planner promised us at least one LogicalEmptyJoin child";
        call.transformTo(origScan.copyWith(origScan.getTraitSet(),
                newInputs, origScan.withQuery(queryBuilder, aggs),
                origScan.getElementType(),
                origScan.getRowType(),
                origScan.getColumnMappings()));
    }

    private static class EmptyJoinRewriter implements QueryRewriter2 {
        private DeweyPath emptyJoin;

        @Override
        public QueryBuilder rewriteJoin(JoinQueryBuilder joinQueryBuilder, Map<String, Object> runtimeMappings) {
            // Only the join whose Dewey path equals the current target is replaced; every other
            // join builder is returned unchanged, so its clause survives.
            if (joinQueryBuilder.getDeweyPath().equals(emptyJoin)) {
                return new MatchNoneQueryBuilder();
            }
            return joinQueryBuilder;
        }
    }

}
