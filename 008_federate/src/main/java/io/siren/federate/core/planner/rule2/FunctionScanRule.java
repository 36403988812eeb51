package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.planner.join2.BaseJoin;
import io.siren.federate.core.planner.physical.TableSearchScan;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rex.RexCall;

/**
 * Marks the key fields of a join and their id encoding on the join's two scans. The plan shape is
 * not changed.
 */
public final class FunctionScanRule extends RelOptRule {

    /** Instance. */
    public static final FunctionScanRule INSTANCE =
            new FunctionScanRule();

    private FunctionScanRule() {
        super(operand(BaseJoin.class, none()), FunctionScanRule.class.getSimpleName());
    }

    public void onMatch(RelOptRuleCall call) {
        final BaseJoin join = call.rel(0);
        // Only joins whose inputs are both scans already converted by TableFunctionScanConverter,
        // wrapped in vertices, are marked
        if (!(((HepRelVertex) join.getLeft()).getCurrentRel() instanceof TableSearchScan)
                || !(((HepRelVertex) join.getRight()).getCurrentRel() instanceof TableSearchScan)) {
            return;
        }
        final TableSearchScan left = (TableSearchScan) ((HepRelVertex) join.getLeft()).getCurrentRel();
        final TableSearchScan right = (TableSearchScan) ((HepRelVertex) join.getRight()).getCurrentRel();
        JoinFieldEncoder.encodeCondition(left, right, (RexCall) join.getCondition());
    }
}
