/*
 * Rewrites a plain SearchScan over an IndexTable into a BroadcastSource whose task settings ask
 * for a broadcast join on data nodes, with distinct collection on the broadcast side. The
 * constructor's operand predicate limits matching to scans whose table is an IndexTable, and
 * onMatch does the rewrite.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.physical.BroadcastSource;
import io.siren.federate.core.planner.physical.SearchScan;
import io.siren.federate.core.planner.table.IndexTable;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;
import org.elasticsearch.common.settings.Settings;

public final class BroadcastScanRule extends RelOptRule {

    public static final BroadcastScanRule INSTANCE = new BroadcastScanRule();

    private BroadcastScanRule() {
        super(operand(SearchScan.class, null,
                call -> call.getTable() instanceof IndexTable,
                none()), BroadcastScanRule.class.getSimpleName());
    }

    public void onMatch(final RelOptRuleCall call) {
        SearchScan origScan = call.rel(0);

        // The operand matches subclasses of SearchScan too; comparing the exact class leaves any
        // subclass instance untouched, so only plain SearchScan nodes are converted.
        if (origScan.getClass() == SearchScan.class) {
            BroadcastSource rel = new BroadcastSource((SearchScan) origScan);
            // The node list holds one selector, the data role name joined with ":true", which
            // picks nodes by role rather than by id.
            rel.setTaskSettings(new TaskSettings()
                    .setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN)
                    .setNodeIds(new String[]{DiscoveryNodeRole.DATA_ROLE.roleName() + ":true"})
                    .setSettings(Settings.builder()
                            .put("collector.broadcast.distinct", true)));
            call.transformTo(rel);
        }
    }
}
