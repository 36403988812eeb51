/*
 * Replaces a Project over a Join whose two sides are CollectingSearchScans with a NestedJoin. The
 * NestedJoin runs on the target nodes held in the planner context. Both scans are set to collect
 * their rows with TargetNodesAction on those same nodes, so the join and its inputs share one node
 * set. Joins that are BroadcastJoinFactory instances are excluded by the operand predicate.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.engine.collector.CollectorSettings;
import io.siren.federate.core.planner.TargetNodes;
import io.siren.federate.core.planner.elasticsearch.CollectingSearchScan;
import io.siren.federate.core.planner.elasticsearch.JoinRel;
import io.siren.federate.core.planner.elasticsearch.NestedJoin;
import io.siren.federate.core.planner.logical.BroadcastJoinFactory;
import io.siren.federate.core.tuple.manager.action.targetnode.TargetNodesAction;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;

public class DistributedJoinRule extends RelOptRule {

    public static final DistributedJoinRule INSTANCE = new DistributedJoinRule();

    DistributedJoinRule() {
        super(operand(Project.class,
                operand(Join.class, null,
                        join -> !(join instanceof BroadcastJoinFactory),
                        some(
                                operand(CollectingSearchScan.class, none()),
                                operand(CollectingSearchScan.class, none()))
                )), DistributedJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        Project project = call.rel(0);

        Join logicalJoin = call.rel(1);
        CollectingSearchScan left = call.rel(2);
        CollectingSearchScan right = call.rel(3);

        // A TargetNodes object must be available from the planner context. Its one nodes array is
        // used by both scans and by the join.
        String[] targetNodes = ((TargetNodes) call.getPlanner().getContext().unwrap(TargetNodes.class)).nodes;

        // The settings change the matched scan nodes themselves, not copies of them.
        left.setCollectorSettings(new CollectorSettings()
                .action(TargetNodesAction.class)
                .nodes(targetNodes)
        );

        right.setCollectorSettings(new CollectorSettings()
                .action(TargetNodesAction.class)
                .nodes(targetNodes)
        );


        JoinRel distributedJoinTask = new NestedJoin(logicalJoin.getCluster(), logicalJoin.getTraitSet(), left, right,
                logicalJoin.getCondition(), logicalJoin.getJoinType(), targetNodes);
        // The NestedJoin takes the Project's row type, so it stands in for the whole Project and
        // Join pair passed to transformTo.
        distributedJoinTask.setRowType(project.getRowType());

        call.transformTo(distributedJoinTask);
    }
}
