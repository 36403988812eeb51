/*
 * Calcite planner rule that replaces a matched DeweyPathNode scan with a JoinRel wrapping it. The
 * new JoinRel is given a broadcast-join shard task aimed at the data node roles.
 */
package io.siren.federate.core.planner.joinrules;

import io.siren.federate.core.common.FederateNodes;
import io.siren.federate.core.action.task.ShardTaskBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.physical.DeweyPathNode;
import io.siren.federate.core.planner.physical.JoinRel;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

public final class BroadcastScanRule extends RelOptRule {

    public static final BroadcastScanRule INSTANCE = new BroadcastScanRule();

    private BroadcastScanRule() {
        // Only a DeweyPathNode operand is listed, with no child operands, so onMatch reads just
        // call.rel(0).
        super(operand(DeweyPathNode.class,
                null,
                none()),
                BroadcastScanRule.class.getSimpleName());
    }

    @Override public void onMatch(RelOptRuleCall call) {
        final DeweyPathNode origScan = call.rel(0);
        // only the exact scan class is converted, not its subclasses
        if (origScan.getClass() != DeweyPathNode.class) {
            return;
        }
        final JoinRel rel = new JoinRel(origScan);
        // The task has to be set before transformTo, so the replacement reaches the planner
        // already carrying its broadcast-join settings.
        rel.setTask(new ShardTaskBuilder().withAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN).withNodes(FederateNodes.DATA_NODE_ROLES));
        call.transformTo(rel);
    }

}
