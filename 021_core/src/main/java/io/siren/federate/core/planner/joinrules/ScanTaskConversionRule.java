/*
 * Matches a LogicalScan whose input is a JoinRel and replaces it with a rel built from that
 * JoinRel. It builds a LeafScanRel when the JoinRel has no inputs, otherwise a ScanRel. The
 * LogicalScan itself is never read; only its JoinRel child carries into the result.
 */
package io.siren.federate.core.planner.joinrules;

import io.siren.federate.core.planner.scan.LogicalScan;
import io.siren.federate.core.planner.physical.JoinRel;
import io.siren.federate.core.planner.physical.LeafScanRel;
import io.siren.federate.core.planner.physical.ScanRel;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

public final class ScanTaskConversionRule  extends RelOptRule {
    public static final ScanTaskConversionRule INSTANCE = new ScanTaskConversionRule();

    private ScanTaskConversionRule() {
        super(operand(LogicalScan.class, operand(JoinRel.class, none())),
                ScanTaskConversionRule.class.getSimpleName());
    }

    @Override public void onMatch(RelOptRuleCall call) {
        JoinRel searchTask = call.rel(1);
        // A JoinRel with no inputs is treated as a leaf task, so it gets the leaf variant.
        if (searchTask.getInputs().isEmpty()) {
            LeafScanRel rel = new LeafScanRel(searchTask);
            call.transformTo(rel);
        } else {
            ScanRel rel = new ScanRel(searchTask);
            call.transformTo(rel);
        }
    }
}
