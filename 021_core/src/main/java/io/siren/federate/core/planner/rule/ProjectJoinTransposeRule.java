/*
 * Matches an EsProject whose output has at least one non-meta field over an AlgoJoin. It registers
 * a copy of the project over a HashJoin built from that join's inputs, condition and join type.
 * The project keeps its expressions and row type; only the node beneath it changes.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.join.AlgoJoin;
import io.siren.federate.core.planner.join.EsProject;
import io.siren.federate.core.planner.join.HashJoin;
import io.siren.federate.core.planner.types.ElasticsearchTable;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;

/**
 * Planner rule that replaces the join below an {@link EsProject}, whose fields are not all
 * meta fields, with a {@link HashJoin}.
 */
public final class ProjectJoinTransposeRule extends RelOptRule {

    public static final ProjectJoinTransposeRule INSTANCE = new ProjectJoinTransposeRule();

    private ProjectJoinTransposeRule() {
        super(
                operandJ(
                        EsProject.class,
                        null,
                        node -> !node.getRowType().getFieldNames().stream()
                                .allMatch(ElasticsearchTable::isMetaField),
                        operand(AlgoJoin.class, any())),
                ProjectJoinTransposeRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final Project project = call.rel(0);
        final Join join = call.rel(1);

        final Join leftHashJoin = HashJoin.create(
                join.getLeft(),
                join.getRight(),
                join.getCondition(),
                join.getJoinType()
        );

        // The copy keeps the original traits, expressions and row type and only swaps its input.
        final Project newProject = project.copy(
                project.getTraitSet(),
                leftHashJoin,
                project.getProjects(),
                project.getRowType());

        call.transformTo(newProject);
    }
}
