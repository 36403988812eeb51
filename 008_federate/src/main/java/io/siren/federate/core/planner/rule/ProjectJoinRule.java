/*
 * Removes a Project sitting directly on a LogicalJoin by giving the join the project's row type
 * and returning the join, which RuleApplier then uses in place of the project.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.PlanNode;

import org.apache.calcite.rel.core.Project;

public final class ProjectJoinRule implements PlanRule {


    @Override
    public boolean matches(PlanNode node) {
        if (node instanceof Project) {
            return (((Project) node).getInput() instanceof LogicalJoin);
        }
        return false;
    }

    @Override
    public PlanNode apply(PlanNode node) {
        var project = (Project) node;
        var join = (LogicalJoin) project.getInput();

        join.setRowType(project.getRowType());

        return join;
    }
}
