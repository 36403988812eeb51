/*
 * Rewrites a Project over a non-broadcast Join of two JoinRel inputs into one physical
 * EquiJoinRel. The target node ids come from the PipelineNodeSelector in the planner context. Both
 * inputs are set in place to hash-join task settings on those nodes. The concrete join depends on
 * the logical join class: LeftDrivenJoin for HashJoinRel, CartesianJoin for SortMergeJoinRel. The
 * result takes the Project's row type and replaces the Project.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.PipelineNodeSelector;
import io.siren.federate.core.planner.logical.BroadcastJoin;
import io.siren.federate.core.planner.logical.HashJoinRel;
import io.siren.federate.core.planner.logical.SortMergeJoinRel;
import io.siren.federate.core.planner.physical.CartesianJoin;
import io.siren.federate.core.planner.physical.EquiJoinRel;
import io.siren.federate.core.planner.physical.JoinRel;
import io.siren.federate.core.planner.physical.LeftDrivenJoin;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;

/**
 * Rule that turns a {@link Project} over a non-broadcast logical {@link Join} of two {@link JoinRel} inputs
 * into an {@link EquiJoinRel}, whose inputs are only queried through the target nodes.
 */
public final class DistributedJoinRule extends RelOptRule {

    public static final DistributedJoinRule INSTANCE = new DistributedJoinRule();

    private DistributedJoinRule() {
        // Operands are numbered depth-first, so call.rel(0) is the Project, 1 the Join, 2 its left
        // JoinRel and 3 its right JoinRel.
        super(
            operand(Project.class,
            operandJ(Join.class, null,
                join -> !(join instanceof BroadcastJoin),
                some(operand(JoinRel.class, none()), operand(JoinRel.class, none())))),
            DistributedJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        Project project = call.rel(0);
        Join logicalJoin = call.rel(1);
        JoinRel left = call.rel(2);
        JoinRel right = call.rel(3);
        // Precondition: the planner context must supply a PipelineNodeSelector, because its
        // targetNodeIds field is read with no check.
        PipelineNodeSelector selector = call.getPlanner().getContext().unwrap(PipelineNodeSelector.class);
        String[] targetNodes = selector.targetNodeIds;

        // query only through target nodes
        left.setTaskSettings(
                new TaskSettings()
                        .setAlgoType(JoinQueryBuilder.AlgoType.HASH_JOIN)
                        .setNodeIds(targetNodes));
        right.setTaskSettings(
                new TaskSettings()
                        .setAlgoType(JoinQueryBuilder.AlgoType.HASH_JOIN)
                        .setNodeIds(targetNodes));

        final EquiJoinRel distributedJoinTask;
        // Only these two logical join classes are handled; any other non-broadcast Join falls
        // through to the exception and fails the whole planning call.
        if (logicalJoin instanceof HashJoinRel) {
            distributedJoinTask = new LeftDrivenJoin(
                    logicalJoin.getCluster(), logicalJoin.getTraitSet(),
                    left, right, logicalJoin.getCondition(),
                    logicalJoin.getJoinType(), targetNodes);
        } else if (logicalJoin instanceof SortMergeJoinRel) {
            distributedJoinTask = new CartesianJoin(
                    logicalJoin.getCluster(), logicalJoin.getTraitSet(),
                    left, right, logicalJoin.getCondition(),
                    logicalJoin.getJoinType(), targetNodes);
        } else {
            throw new IllegalArgumentException("Received unknown logical join: " + logicalJoin);
        }

        // Copying the Project's row type lets the join node stand in for the Project, so the
        // Project is dropped from the plan.
        distributedJoinTask.setRowType(project.getRowType());
        call.transformTo(distributedJoinTask);
    }
}
