/*
 * Collapses a ZeroCostSingleRel over a JdbcSearchRel into one SearchRel built from the
 * JdbcSearchRel's cluster, traits, inputs, call, types and table. The wrapper disappears because
 * transformTo replaces the matched root, call.rel(0).
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.elasticsearch.JdbcSearchRel;
import io.siren.federate.core.planner.elasticsearch.SearchRel;
import io.siren.federate.core.planner.unary.ZeroCostSingleRel;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

public class LocalSearchRule extends RelOptRule {

    public final static LocalSearchRule INSTANCE = new LocalSearchRule();

    LocalSearchRule() {
        super(operand(ZeroCostSingleRel.class,
                operand(JdbcSearchRel.class, none())),
                LocalSearchRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        JdbcSearchRel searchTask = call.rel(1);

        SearchRel rel = new SearchRel(searchTask.getCluster(), searchTask.getTraitSet(), searchTask.getInputs(),
                searchTask.getCall(), searchTask.getElementType(), searchTask.getRowType(), searchTask.getTable());

        call.transformTo(rel);
    }
}
