/*
 * Calcite planner rule that finds a TableSearchScan operand with no child operands whose index
 * table is not an ElasticsearchVirtualIndexTable. It replaces that scan with a JoinRel wrapping
 * it. The JoinRel carries TaskRouting settings that select the broadcast join algorithm and target
 * nodes by the data role.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.action.task.TaskRouting;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.physical.JoinRel;
import io.siren.federate.core.planner.physical.TableSearchScan;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchVirtualIndexTable;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;

public final class BroadcastLocalScanRule extends RelOptRule {
    /**
     * Shared singleton; the private constructor keeps the operand tree and rule name fixed.
     */
    public static final BroadcastLocalScanRule INSTANCE = new BroadcastLocalScanRule();

    private BroadcastLocalScanRule() {
        super(operand(TableSearchScan.class, null,
            node -> !(node.getIndexTable() instanceof ElasticsearchVirtualIndexTable), none()),
            BroadcastLocalScanRule.class.getSimpleName());
    }

    @Override
    public void onMatch(final RelOptRuleCall call) {
        final TableSearchScan origScan = call.rel(0);
        // The operand also matches subclasses of TableSearchScan, so the exact class comparison
        // rejects them here.
        if (origScan.getClass() == TableSearchScan.class) {
            // Only a plain TableSearchScan over a non-virtual index is wrapped and broadcast to the data nodes
            JoinRel rel = new JoinRel(origScan);
            // The node id is built as "<data role name>:true", an Elasticsearch node-filter
            // expression that selects data nodes rather than naming one node.
            rel.setTaskSettings(
                    new TaskRouting()
                            .setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN)
                            .setNodeIds(new String[] {DiscoveryNodeRole.DATA_ROLE.roleName() + ":true"}));
            call.transformTo(rel);
        }
    }
}
