/*
 * Rewrites a Project that sits on a non-broadcast Join of two CollectorScan leaves into a single
 * DistributedJoin task. Before the join node is built, both scans are switched in place to
 * partition-aware collection on data-role nodes. The Project's row type becomes the output type of
 * the new task, so the Project itself drops out of the plan.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.action.collector.CollectorSettings;
import io.siren.federate.core.engine.upload.collector.partition.PartitionAwareCollector;
import io.siren.federate.core.planner.exec.CollectorScan;
import io.siren.federate.core.planner.exec.DistributedJoin;
import io.siren.federate.core.planner.exec.DistributedTask;
import io.siren.federate.core.planner.logical.BroadcastJoin;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.elasticsearch.cluster.node.DiscoveryNode;

public class DistributedJoinRule extends RelOptRule {

    public static final DistributedJoinRule INSTANCE = new DistributedJoinRule();

    DistributedJoinRule() {
        // The predicate excludes BroadcastJoin, so a join already planned for broadcast is left
        // alone. Both join inputs must be CollectorScans with no children of their own.
        super(operand(Project.class,
                operand(Join.class, null, join -> !(join instanceof BroadcastJoin),
                        some(operand(CollectorScan.class, none()),
                                operand(CollectorScan.class, none())))),
                DistributedJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        Project project = call.rel(0);
        Join logicalJoin = call.rel(1);
        CollectorScan left = call.rel(2);
        CollectorScan right = call.rel(3);

        // The matched scan nodes are mutated rather than copied, so this collector choice is seen
        // by anything else that holds a reference to them.
        left.setCollectorSettings(new CollectorSettings()
                .setCollector(PartitionAwareCollector.class)
                .setNodeSelectors(new String[]{DiscoveryNode.Role.DATA.getRoleName() + ":true"}));

        right.setCollectorSettings(new CollectorSettings()
                .setCollector(PartitionAwareCollector.class)
                .setNodeSelectors(new String[]{DiscoveryNode.Role.DATA.getRoleName() + ":true"}));

        DistributedTask distributedJoinTask = new DistributedJoin(logicalJoin.getCluster(),
                logicalJoin.getTraitSet(),
                left,
                right,
                logicalJoin.getCondition(),
                logicalJoin.getJoinType());

        // Taking the row type from the Project rather than the Join keeps the columns the parent
        // expects once the Project is dropped.
        distributedJoinTask.setRowType(project.getRowType());

        call.transformTo(distributedJoinTask);
    }

}
