package io.siren.federate.core.planner.rules;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableFunctionScan;

/**
 * Pushes the project list down to the scan: the scan is copied with the project's row type and
 * replaces the project.
 */
public final class SearchProjectRule extends RelOptRule {

    public static final SearchProjectRule INSTANCE = new SearchProjectRule();

    private SearchProjectRule() {
        super(operand(Project.class,
                        operand(TableFunctionScan.class, none())),
                SearchProjectRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final Project project = call.rel(0);
        final TableFunctionScan origScan = call.rel(1);

        final TableFunctionScan newScan = origScan.copy(origScan.getTraitSet(), origScan.getInputs(),
                origScan.getCall(), origScan.getElementType(), project.getRowType(), origScan.getColumnMappings());
        call.transformTo(newScan);
    }
}
