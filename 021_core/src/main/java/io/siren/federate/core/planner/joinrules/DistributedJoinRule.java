/*
 * Matches a Project over a non-broadcast Join whose two inputs are JoinRel nodes, and replaces
 * that Project with one distributed join rel. Both JoinRel sides are given hash-join shard tasks
 * aimed at the node names that the planner context's DataNodeSelector supplies. The concrete
 * replacement depends on the logical join class: NestedLoopJoinRel for a NestedLoopJoin,
 * RemoteInputRel for a HashJoin. The replacement takes the Project's row type, so it exposes the
 * projected columns rather than the raw join row.
 */
package io.siren.federate.core.planner.joinrules;

import io.siren.federate.core.action.task.ShardTaskBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.DataNodeSelector;
import io.siren.federate.core.planner.join.BroadcastJoin;
import io.siren.federate.core.planner.join.HashJoin;
import io.siren.federate.core.planner.join.NestedLoopJoin;
import io.siren.federate.core.planner.physical.ElasticsearchJoin;
import io.siren.federate.core.planner.physical.JoinRel;
import io.siren.federate.core.planner.physical.NestedLoopJoinRel;
import io.siren.federate.core.planner.physical.RemoteInputRel;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;

public final class DistributedJoinRule extends RelOptRule {

    public static final DistributedJoinRule INSTANCE = new DistributedJoinRule();

    private DistributedJoinRule() {
        // The predicate leaves BroadcastJoin out, so joins of that class are handled only by
        // patterns such as the one in SearchJoinPushRule.
        super(operand(Project.class,
                operandJ(Join.class,
                        null,
                        join -> !(join instanceof BroadcastJoin),
                        some(operand(JoinRel.class, none()),
                                operand(JoinRel.class, none()))))
                        , DistributedJoinRule.class.getSimpleName());
    }

    @Override public void onMatch(RelOptRuleCall call) {
        final Project project = call.rel(0);
        final Join logicalJoin = call.rel(1);
        final JoinRel left = call.rel(2);
        final JoinRel right = call.rel(3);
        // The same array goes to both input tasks and to the new join rel, so all three target the
        // same node names.
        String[] targetNodes = ((DataNodeSelector) call.getPlanner().getContext().unwrap(DataNodeSelector.class)).nodeNames;
        // Both sides get HASH_JOIN tasks whatever the logical join class is, including when a
        // NestedLoopJoinRel is built below.
        left.setTask(new ShardTaskBuilder().withAlgoType(JoinQueryBuilder.AlgoType.HASH_JOIN).withNodes(targetNodes));
        right.setTask(new ShardTaskBuilder().withAlgoType(JoinQueryBuilder.AlgoType.HASH_JOIN).withNodes(targetNodes));
        ElasticsearchJoin distributedJoinTask;
        // Only NestedLoopJoin and HashJoin are accepted; any other non-broadcast Join subclass
        // reaches the exception.
        if (logicalJoin instanceof NestedLoopJoin) {
            distributedJoinTask = new NestedLoopJoinRel(logicalJoin.getCluster(),
                    logicalJoin.getTraitSet(),
                    left,
                    right,
                    logicalJoin.getCondition(),
                    logicalJoin.getJoinType(),
                    targetNodes);
        } else if(logicalJoin instanceof HashJoin) {
            distributedJoinTask = new RemoteInputRel(logicalJoin.getCluster(),
                    logicalJoin.getTraitSet(),
                    left,
                    right,
                    logicalJoin.getCondition(),
                    logicalJoin.getJoinType(),
                    targetNodes);
        } else {
            throw new IllegalArgumentException("Received unknown logical join: " + logicalJoin);
        }

        // The Project is absorbed by the replacement, so its row type must be copied over to keep
        // the output columns the parent expects.
        distributedJoinTask.setRowType(project.getRowType());
        call.transformTo(distributedJoinTask);
    }

}
