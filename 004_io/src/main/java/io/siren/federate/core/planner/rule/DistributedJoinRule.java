/*
 * Plans a join between two scan tasks as a distributed join over the planner's target nodes. The
 * rule matches a project over a non-search join whose two inputs are scan tasks. It switches both
 * scans to a partitioning collector aimed at the same target nodes. It then replaces the whole
 * subtree with a hash or nested-loop distributed join, chosen from the logical join's class. The
 * project itself is folded away, and its row type becomes the output row type of the new task.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.common.collector.CollectorSettings;
import io.siren.federate.core.planner.logical.HashLogicalJoin;
import io.siren.federate.core.planner.logical.NestedLoopLogicalJoin;
import io.siren.federate.core.planner.logical.SearchLogicalJoin;
import io.siren.federate.core.planner.rel.DistributedHashJoin;
import io.siren.federate.core.planner.rel.DistributedJoinTask;
import io.siren.federate.core.planner.rel.DistributedNestedLoopJoin;
import io.siren.federate.core.planner.rel.ScanTask;
import io.siren.federate.core.planner.NodeTargetContext;

import java.util.function.Predicate;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;

/**
 * Converts a projected logical join of two scan tasks into a distributed join task over the target nodes.
 */
public final class DistributedJoinRule extends RelOptRule {
    public static final DistributedJoinRule INSTANCE = new DistributedJoinRule();

    private DistributedJoinRule() {
        // Search logical joins are excluded by the predicate, so this rule never turns them into
        // distributed joins.
        super(operand(Project.class, operandJ(Join.class, null, (Predicate<Join>) join -> !(join instanceof SearchLogicalJoin), some(operand(ScanTask.class, none()), operand(ScanTask.class, none())))), DistributedJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        // Operands are numbered in declaration order: 0 is the project, 1 the join, 2 its left
        // scan task and 3 its right scan task.
        Project project = call.rel(0);
        Join logicalJoin = call.rel(1);
        ScanTask left = call.rel(2);
        ScanTask right = call.rel(3);

        // The target nodes come from the planner context, so that context must carry a
        // NodeTargetContext. The same array goes to both scans and to the join task.
        String[] targetNodes = call.getPlanner().getContext()
                .unwrap(NodeTargetContext.class).targetNodes;

        // Both sides use a partitioning collector over the same node list, which is also the node
        // list handed to the join task.
        left.setCollectorSettings(new CollectorSettings()
                .collectorManager(io.siren.federate.core.io.collector.join.partition.PartitionCollectorManager.class)
                .targetNodes(targetNodes));
        right.setCollectorSettings(new CollectorSettings()
                .collectorManager(io.siren.federate.core.io.collector.join.partition.PartitionCollectorManager.class)
                .targetNodes(targetNodes));

        DistributedJoinTask distributedJoinTask;
        // The physical algorithm follows the logical join class, and the condition and join type
        // are carried over unchanged.
        if (logicalJoin instanceof HashLogicalJoin) {
            distributedJoinTask = new DistributedHashJoin(logicalJoin.getCluster(),
                                                logicalJoin.getTraitSet(),
                                                left,
                                                right,
                                                logicalJoin.getCondition(),
                                                logicalJoin.getJoinType(),
                                                targetNodes);
        } else if (logicalJoin instanceof NestedLoopLogicalJoin) {
            distributedJoinTask = new DistributedNestedLoopJoin(logicalJoin.getCluster(),
                                                      logicalJoin.getTraitSet(),
                                                      left,
                                                      right,
                                                      logicalJoin.getCondition(),
                                                      logicalJoin.getJoinType(),
                                                      targetNodes);
        } else {
            // Any other non-search join class that reaches this rule fails planning here.
            throw new IllegalArgumentException("Received unknown logical join: " + logicalJoin);
        }

        // The project node is not kept in the new plan, so the task takes the project's row type
        // instead of the join's.
        distributedJoinTask.setOutputRowType(project.getRowType());

        call.transformTo(distributedJoinTask);
    }
}
