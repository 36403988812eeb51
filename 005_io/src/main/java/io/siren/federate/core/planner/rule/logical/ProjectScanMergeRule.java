/*
 * Planner rule that folds a Project sitting directly on a TableFunctionScan with no matched
 * children into the scan. The replacement scan keeps the original inputs, call, element type and
 * column mappings but takes the project's row type.
 */
package io.siren.federate.core.planner.rule.logical;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableFunctionScan;

public final class ProjectScanMergeRule extends RelOptRule {

  public static final ProjectScanMergeRule INSTANCE = new ProjectScanMergeRule();

  private ProjectScanMergeRule() {
    super(
        operand(
            Project.class,
            operand(
                TableFunctionScan.class,
                none()
            )
        ),
        ProjectScanMergeRule.class.getSimpleName()
    );
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    TableFunctionScan origScan = call.rel(1);
    Project project = call.rel(0);

    // Only the row type is taken from the project; its expressions are not carried into the new
    // scan.
    TableFunctionScan newScan =
        origScan.copy(origScan.getTraitSet(), origScan.getInputs(), origScan.getCall(),
            origScan.getElementType(), project.getRowType(), origScan.getColumnMappings());

    call.transformTo(newScan);
  }
}
