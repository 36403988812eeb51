/*
 * Matches an EsScan that has at least one JoinPositionRel child and rewrites the scan's search
 * source. Each join query whose position equals one of those children's join positions becomes a
 * match-none query. One EmptyJoinRewriter is reused for the whole loop. Its target is reset before
 * each child is handled, so the query and any aggregations are rewritten once per marker, each
 * pass starting from the previous result. The marker children are dropped from the new scan, and
 * its other inputs are kept.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.join.EsScan;
import io.siren.federate.core.planner.join.JoinPositionRel;
import io.siren.federate.core.planner.plan.DeweyPath;
import io.siren.federate.core.planner.rewrite.QueryRewriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;

public final class EmptyJoinPruningRule extends RelOptRule {

    public static final EmptyJoinPruningRule INSTANCE = new EmptyJoinPruningRule();

    private EmptyJoinPruningRule() {
        super(
                operand(
                        EsScan.class,
                        unordered(operand(JoinPositionRel.class, none()))
                ),
                EmptyJoinPruningRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        EmptyJoinRewriter emptyJoinRewriter = new EmptyJoinRewriter();

        EsScan origScan = call.rel(0);
        // The inputs as the planner sees them, which may mix JoinPositionRel markers with ordinary
        // inputs.
        List<RelNode> inputs = call.getChildRels(origScan);
        assert (inputs != null);

        List<RelNode> newInputs = new ArrayList<>();

        // Query, aggregations and runtime mappings are read once and then threaded through the
        // loop. For example, two markers at different positions prune two separate join clauses
        // from the same query.
        QueryBuilder queryBuilder = origScan.getSearchRequest().source().query();
        AggregatorFactories.Builder aggs = origScan.getSearchRequest().source().aggregations();
        Map<String, Object> runtimeMappings = origScan.getSearchRequest().source().runtimeMappings();
        for (RelNode input : inputs) {
            if (input instanceof JoinPositionRel) {
                JoinPositionRel jposRel = (JoinPositionRel) input;
                // The target must be set before rewrite is called, because the rewriter reads it
                // to decide which join to replace.
                emptyJoinRewriter.target = jposRel.getJoinPosition();

                queryBuilder = emptyJoinRewriter.rewrite(queryBuilder, runtimeMappings);

                // Rewrites the aggregations if they exist.
                if (aggs != null) {
                    // Null aggregations are left null, so a scan without aggregations never gets
                    // an empty builder.
                    aggs = emptyJoinRewriter.rewrite(aggs, runtimeMappings);
                }
            } else {
                // Non-marker inputs keep their original order in the new scan.
                newInputs.add(input);
            }
        }

        // The assertion holds because the operand only matches when at least one JoinPositionRel
        // child is present.
        assert (newInputs.size() < inputs.size()) : "planner promised us at least one LogicalEmptyJoin child";

        // The copy keeps traits, element type, row type and column mappings, and swaps in the
        // filtered inputs and a search source built from the rewritten query and aggregations.
        call.transformTo(
                origScan.copy(
                        origScan.getTraitSet(),
                        newInputs,
                        origScan.withSearchSource(queryBuilder, aggs),
                        origScan.getElementType(),
                        origScan.getRowType(),
                        origScan.getColumnMappings()
                )
        );
    }

    private static class EmptyJoinRewriter implements QueryRewriter {
        /**
         * Mutable and set by onMatch for each marker; a fresh rewriter is created per match, so no
         * state carries between matches.
         */
        private DeweyPath target;

        @Override
        public QueryBuilder rewrite(JoinQueryBuilder joinQueryBuilder, Map<String, Object> runtimeMappings) {
            // Equality is on the full DeweyPath, so a join at a different position, even a nested
            // one, is returned unchanged.
            if (joinQueryBuilder.getPosition().equals(target)) {
                return new MatchNoneQueryBuilder();
            } else {
                return joinQueryBuilder;
            }
        }
    }
}
