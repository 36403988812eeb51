/*
 * Folds a Project sitting directly on a table function scan into the scan: apply returns a copy of
 * the scan that keeps its traits, inputs, call, element type and column mappings but takes the
 * project's row type, and that copy replaces the project in the plan.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.sql.logical.PlanNode;

import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableFunctionScan;

public final class ProjectTableFunctionScanRule implements PlanRule {

    @Override
    public boolean matches(PlanNode node) {
        if (node instanceof Project) {
            return ((Project) node).getInput() instanceof TableFunctionScan;
        }

        return false;
    }

    @Override
    public PlanNode apply(PlanNode node) {
        var project = (Project) node;
        var origScan = (LogicalTableFunctionScan) project.getInput();
        return origScan.copyWith(origScan.getTraitSet(), origScan.getInputs(), origScan.getCall(), origScan.getElementType(),
                project.getRowType(), origScan.getColumnMappings());
    }
}
