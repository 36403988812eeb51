/*
 * Copies the TableFunctionScan under a Project with the project's row type as its output type. The
 * scan's traits, inputs, call, element type and column mappings are kept. Only the project's row
 * type is carried over, not its expressions, and the new scan replaces the project and scan pair.
 */
package io.siren.federate.core.planner.rule;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableFunctionScan;

/**
 * Planner rule to push down the project list to the scan.
 */
public final class ProjectTableFunctionScanRule extends RelOptRule {
    public static final ProjectTableFunctionScanRule INSTANCE = new ProjectTableFunctionScanRule();

    private ProjectTableFunctionScanRule() {
        super(
                operand(
                        Project.class,
                        operand(TableFunctionScan.class, none())),
                ProjectTableFunctionScanRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final TableFunctionScan origScan = call.rel(1);
        final Project project = call.rel(0);

        // The copy takes the project's row type in place of the scan's own.
        final TableFunctionScan newScan = (TableFunctionScan) origScan.copy(
                origScan.getTraitSet(),
                origScan.getInputs(),
                origScan.getCall(),
                origScan.getElementType(),
                project.getRowType(),
                origScan.getColumnMappings()
        );

        call.transformTo(newScan);
    }
}
