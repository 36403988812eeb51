/*
 * Folds a project that sits directly on a table function scan into the scan, replacing both with a
 * copy of the scan whose row type is the project's. Only the row type carries over; the project's
 * expressions are not passed on.
 */
package io.siren.federate.core.planner.rules.join;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableFunctionScan;

public class ProjectOverScanTransposeRule extends RelOptRule {

    public static final ProjectOverScanTransposeRule INSTANCE =
            new ProjectOverScanTransposeRule();

    ProjectOverScanTransposeRule() {
        super(operand(Project.class, operand(TableFunctionScan.class, none())), ProjectOverScanTransposeRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        TableFunctionScan origScan = call.rel(1);
        Project project = call.rel(0);

        // Traits, inputs, call, element type and column mappings all come unchanged from the
        // original scan.
        TableFunctionScan newScan = origScan.copy(origScan.getTraitSet(), origScan.getInputs(), origScan.getCall(), origScan.getElementType(), project.getRowType(), origScan.getColumnMappings());
        call.transformTo(newScan);
    }
}
