/*
 * Rewrites a Project over a non-broadcast Join whose two inputs are CollectingSearchScans into one
 * distributed equi-join node. A HashJoin2 gives both scans a DataNodeCollector and becomes a
 * SemiJoinRel. Any other join gives them a ShardCollector and becomes an OuterJoinRel. In both
 * cases the scans are limited to data nodes, and the join node takes the Project's row type and
 * replaces the Project.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.action.collector.CollectorSettings;
import io.siren.federate.core.compute.collector.impl.local.DataNodeCollector;
import io.siren.federate.core.compute.collector.impl.local.ShardCollector;
import io.siren.federate.core.planner.logical.BroadcastJoin;
import io.siren.federate.core.planner.logical.HashJoin2;
import io.siren.federate.core.planner.rel.AbstractEquiJoin;
import io.siren.federate.core.planner.rel.CollectingSearchScan;
import io.siren.federate.core.planner.rel.OuterJoinRel;
import io.siren.federate.core.planner.rel.SemiJoinRel;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.elasticsearch.cluster.node.DiscoveryNode;

/**
 * Rule used to replace a non-broadcast join operator by either a SemiJoinRel in case of a hash join or an
 * OuterJoinRel otherwise.
 * It first sets the collectors of the incoming data scans, then inserts the distributed join operator over them.
 */
public class DistributedJoinRule extends RelOptRule {

    public static final DistributedJoinRule INSTANCE = new DistributedJoinRule();

    DistributedJoinRule() {
        // The operand tree is Project, then Join, then the two scans in order, which fixes the
        // call.rel indices 0 to 3 used in onMatch.
        super(operand(Project.class,
                operand(Join.class, null, join -> !(join instanceof BroadcastJoin),
                        some(operand(CollectingSearchScan.class, none()),
                                operand(CollectingSearchScan.class, none())))),
                DistributedJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        Project project = call.rel(0);
        Join logicalJoin = call.rel(1);

        // Left and right follow the order of the child operands, which matches the join's left and
        // right inputs.
        CollectingSearchScan left = call.rel(2);
        CollectingSearchScan right = call.rel(3);

        AbstractEquiJoin distributedJoinTask;

        if (logicalJoin instanceof HashJoin2) {
            // The matched scans are changed in place rather than copied, so the new settings stay
            // on these same objects.
            left.setCollectorSettings(new CollectorSettings()
                    .withCollector(DataNodeCollector.class)
                    .withNodeFilters(new String[]{DiscoveryNode.Role.DATA.getRoleName() + ":true"}));

            right.setCollectorSettings(new CollectorSettings()
                    .withCollector(DataNodeCollector.class)
                    .withNodeFilters(new String[]{DiscoveryNode.Role.DATA.getRoleName() + ":true"}));

            // The condition and join type are carried over unchanged from the logical join.
            distributedJoinTask = new SemiJoinRel(logicalJoin.getCluster(), logicalJoin.getTraitSet(),
                    left, right, logicalJoin.getCondition(), logicalJoin.getJoinType());
        } else {
            // Every join other than HashJoin2 takes this branch, whatever its join type.
            left.setCollectorSettings(new CollectorSettings()
                    .withCollector(ShardCollector.class)
                    .withNodeFilters(new String[]{DiscoveryNode.Role.DATA.getRoleName() + ":true"}));

            right.setCollectorSettings(new CollectorSettings()
                    .withCollector(ShardCollector.class)
                    .withNodeFilters(new String[]{DiscoveryNode.Role.DATA.getRoleName() + ":true"}));

            distributedJoinTask = new OuterJoinRel(logicalJoin.getCluster(), logicalJoin.getTraitSet(), left, right,
                    logicalJoin.getCondition(), logicalJoin.getJoinType());
        }

        // todo solve that by extracting the projection into the join
        distributedJoinTask.setRowType(project.getRowType());
        // Registering the result against call.rel(0) makes the join stand in for the whole
        // Project.
        call.transformTo(distributedJoinTask);
    }

}
