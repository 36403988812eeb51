/*
 * Planner rule that prunes each JoinPositionScan input of a SearchScan. For every such input, the
 * scan's query is rewritten so that the join query at that input's position matches nothing, and
 * the input is dropped. The scan is then copied with the remaining inputs and the rewritten query.
 * A private JoinQueryReplacer carries the current position as mutable state from one iteration to
 * the next.
 */
package io.siren.federate.core.planner.rule.logical;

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

/**
 * Removes {@link JoinPositionScan} being the child of a search scan. Returns a new scan with the join query
 * replaced by a {@link org.elasticsearch.index.query.MatchNoneQueryBuilder}
 */
public final class EmptyJoinPruningRule extends RelOptRule {

  public static final EmptyJoinPruningRule INSTANCE = new EmptyJoinPruningRule();

  private EmptyJoinPruningRule() {
    super(
        operand(
            SearchScan.class,
            unordered(
                operand(
                    JoinPositionScan.class,
                    none()
                )
            )
        ),
        EmptyJoinPruningRule.class.getSimpleName()
    );
  }


  @Override
  public void onMatch(RelOptRuleCall call) {
    EmptyJoinRewriter emptyJoinRewriter = new EmptyJoinRewriter();
    SearchScan origScan = call.rel(0);
    List<RelNode> inputs  = call.getChildRels(origScan);
    assert inputs != null;
    QueryBuilder queryBuilder = origScan.getSearchRequest().source().query();
    List<RelNode> newInputs = new ArrayList<>();
    for (RelNode input : inputs) {
      if (input instanceof JoinPositionScan) {
        // The single rewriter is reused: its position is set before each replace, and the
        // rewritten query is fed back in, so two pruned inputs leave both of their join queries as
        // match-none.
        emptyJoinRewriter.joinPosition = ((JoinPositionScan)input).getJoinPosition();
        queryBuilder = emptyJoinRewriter.replace(queryBuilder);
      } else {
        newInputs.add(input);
      }

    }
    // The operand requires at least one JoinPositionScan child, so the new input list must be
    // strictly shorter than the old one.
    assert newInputs.size() < inputs.size() :  "planner promised us at least one LogicalEmptyJoin child";
    // The copy keeps the original traits, element type, row type and column mappings; only the
    // inputs and the query change.
    call.transformTo(origScan.copyWith(origScan.getTraitSet(), newInputs,
                        origScan.applyQuery(queryBuilder), origScan.getElementType(),
                        origScan.getRowType(), origScan.getColumnMappings()));
  }

  private class EmptyJoinRewriter implements JoinQueryReplacer {
    private JoinPosition joinPosition;

    @Override
    public QueryBuilder replaceJoinQuery(JoinQueryBuilder joinQueryBuilder) {
      // Join queries at any other position are returned unchanged, so joins still fed by kept
      // inputs stay intact.
      if (joinQueryBuilder.getJoinPosition().equals(joinPosition)) {
        return new MatchNoneQueryBuilder();
      } else {
        return joinQueryBuilder;
      }
    }

  }

}
