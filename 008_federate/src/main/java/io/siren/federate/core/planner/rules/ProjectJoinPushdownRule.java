/*
 * Replaces the join under a named projection with a SimpleJoin built from the same inputs,
 * condition and join type, keeping the projection's expressions and row type. It fires only when
 * the projection outputs at least one field that IndexTable.isInternalField rejects. A projection
 * of internal fields only, or of no fields at all, makes allMatch true and leaves the join
 * unchanged.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.join2.AlgoJoin;
import io.siren.federate.core.planner.join2.NamedProject;
import io.siren.federate.core.planner.join2.SimpleJoin;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;

public final class ProjectJoinPushdownRule extends RelOptRule {

    public final static ProjectJoinPushdownRule INSTANCE = new ProjectJoinPushdownRule();

    private ProjectJoinPushdownRule() {
        super(
                operandJ(NamedProject.class, null,
                        node -> !node.getRowType().getFieldNames().stream().allMatch(IndexTable::isInternalField),
                        operand(AlgoJoin.class,
                        any())),
                ProjectJoinPushdownRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {

        Project project = call.rel(0);
        Join join = call.rel(1);
        Join leftHashJoin = SimpleJoin.create(join.getLeft(), join.getRight(), join.getCondition(), join.getJoinType());
        // Copying the project with its original row type keeps the columns exposed by the
        // rewritten plan the same as before.
        Project newProject = project.copy(project.getTraitSet(), leftHashJoin,
                project.getProjects(), project.getRowType());
        call.transformTo(newProject);
    }

}
