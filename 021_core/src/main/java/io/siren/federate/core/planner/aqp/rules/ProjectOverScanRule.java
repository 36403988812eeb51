/*
 * Folds a `Project` over a table function scan into a copy of that scan. The copy keeps the scan's
 * traits, inputs, call, element type and column mappings, but carries the project's row type.
 * Unlike the join variant, this builds a new node instead of mutating the original.
 */
package io.siren.federate.core.planner.aqp.rules;

import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableFunctionScan;

import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.FederatedTableFunctionScan;

public final class ProjectOverScanRule implements PlanRule {

    @Override
    public boolean matches(FederatedRelNode node) {
        if (node instanceof Project) {
            // Matching accepts any `TableFunctionScan`, but `apply` casts to
            // `FederatedTableFunctionScan`, so only that subtype can be handled.
            return ((Project) node).getInput() instanceof TableFunctionScan;
        }

        return false;
    }

    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        Project                   project  = (Project) node;
        FederatedTableFunctionScan origScan = (FederatedTableFunctionScan) project.getInput();

        return origScan.copy(origScan.getTraitSet(), origScan.getInputs(), origScan.getCall(), origScan.getElementType(),
                project.getRowType(), origScan.getColumnMappings());
    }
}
