/*
 * Calcite planner rule that finds a TableSearchScan operand whose table is a VirtualIndexTable. It
 * replaces the scan with a JoinSearchTaskRel wrapping it, whose TaskSettings select the broadcast
 * join algorithm and target data nodes. That JoinSearchTaskRel type is what
 * JoinPushdownRule.isVirtualInput tests when it decides whether a broadcast target is virtual.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.physical.JoinSearchTaskRel;
import io.siren.federate.core.planner.physical.TableSearchScan;
import io.siren.federate.core.planner.schema.VirtualIndexTable;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;

public final class BroadcastVirtualScanRule extends RelOptRule {
    public static final BroadcastVirtualScanRule INSTANCE = new BroadcastVirtualScanRule();

    private BroadcastVirtualScanRule() {
        super(operand(TableSearchScan.class, null,
            node -> ((TableSearchScan) node).getTable() instanceof VirtualIndexTable, none()),
            BroadcastVirtualScanRule.class.getSimpleName());
    }

    @Override
    public void onMatch(final RelOptRuleCall call) {
        final TableSearchScan origScan = call.rel(0);
        // The exact class test rejects subclasses that the operand alone would still match.
        if (origScan.getClass() == TableSearchScan.class) {
            // Only a plain TableSearchScan over a virtual index is wrapped and broadcast to the data nodes
            JoinSearchTaskRel rel = new JoinSearchTaskRel(origScan);
            rel.setTaskSettings(
                    new TaskSettings()
                            .setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN)
                            .setNodeIds(new String[] {DiscoveryNodeRole.DATA_ROLE.roleName() + ":true"}));
            call.transformTo(rel);
        }
    }
}
