/*
 * Folds a `Project` that sits directly on a `LogicalJoin` into the join. The join takes the
 * project's row type and replaces the project in the tree. Only the row type carries over, and the
 * join is mutated in place rather than copied.
 */
package io.siren.federate.core.planner.aqp.rules;

import org.apache.calcite.rel.core.Project;

import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;

public final class ProjectOverJoinRule implements PlanRule {

    @Override
    public boolean matches(FederatedRelNode node) {
        if (node instanceof Project) {
            return ((Project) node).getInput() instanceof LogicalJoin;
        }

        return false;
    }

    @Override
    public FederatedRelNode apply(FederatedRelNode node) {
        final Project    project = (Project) node;
        final LogicalJoin join    = (LogicalJoin) (project.getInput());

        // From here on, the join's output field names are the projected ones, which rules such as
        // the hash-join fallback read.
        join.setRowType(project.getRowType());

        return join;
    }
}
