/*
 * Planner rule matching a FederatedProject over an AlgorithmJoin. It rebuilds the join as a
 * PlainJoin with the same inputs, condition and join type. A copy of the project, with unchanged
 * expressions and row type, is then placed on top of the new join.
 */
package io.siren.federate.core.planner.rule.logical;

import io.siren.federate.core.planner.rel.AlgorithmJoin;
import io.siren.federate.core.planner.rel.FederatedProject;
import io.siren.federate.core.planner.rel.PlainJoin;
import io.siren.federate.core.planner.schema.ElasticsearchTable;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;

public final class ProjectJoinTransposeRule extends RelOptRule {

  public static final ProjectJoinTransposeRule INSTANCE = new ProjectJoinTransposeRule();

  private ProjectJoinTransposeRule() {
    super(
        operandJ(
            FederatedProject.class, null,
            (FederatedProject node) -> !node.getRowType().getFieldNames().stream().allMatch(ElasticsearchTable::isUnsupported),
            operand(
                AlgorithmJoin.class,
                any()
            )
        ),
        ProjectJoinTransposeRule.class.getSimpleName()
    );
  }

  @Override
  public void onMatch(RelOptRuleCall call) {

    Project project = call.rel(0);
    Join join = call.rel(1);

    final Join leftHashJoin = PlainJoin.create(join.getLeft(), join.getRight(), join.getCondition(), join.getJoinType());

    Project newProject = project.copy(project.getTraitSet(), leftHashJoin, project.getProjects(), project.getRowType());

    call.transformTo(newProject);
  }

}
