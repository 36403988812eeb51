package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.planner.physical.JoinRel;
import io.siren.federate.core.planner.physical.SearchRel;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Converts the root {@link JoinRel} of the plan, the search over a virtual index that the user
 * asked for, to a {@link SearchRel} that runs it and answers with its hits.
 */
public final class ScanProjectRule extends RelOptRule {

    /** Instance. */
    public static final ScanProjectRule INSTANCE =
            new ScanProjectRule();

    private ScanProjectRule() {
        super(operand(JoinRel.class, none()), ScanProjectRule.class.getSimpleName());
    }

    public void onMatch(RelOptRuleCall call) {
        final JoinRel origScan = call.rel(0);
        if (IndexScanRule.isRoot(call, origScan)) {
            call.transformTo(new SearchRel(origScan));
        }
    }
}
