/*
 * Turns a search scan over a virtual index table into a search task whose collector broadcasts
 * distinct values to data nodes. It uses the opposite predicate to the physical scan rule and
 * builds a SearchTask instead of a ScanTask, so virtual and physical tables end up as different
 * task types.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.common.collector.CollectorSettings;
import io.siren.federate.core.planner.rel.SearchTask;
import io.siren.federate.core.planner.rel.TableSearchScan;
import io.siren.federate.core.planner.schema.VirtualIndexTable;

import java.util.function.Predicate;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;
import org.elasticsearch.common.settings.Settings;

/**
 * Converts a scan over a virtual index table into a search task targeting the data nodes.
 */
public final class VirtualScanToTaskRule extends RelOptRule {
    public static final VirtualScanToTaskRule INSTANCE = new VirtualScanToTaskRule();

    private VirtualScanToTaskRule() {
        // Only scans whose table is a VirtualIndexTable match.
        super(operand(TableSearchScan.class, null,
                (Predicate<RelNode>) scan -> ((TableSearchScan)scan).getElasticsearchTable() instanceof VirtualIndexTable, none()), VirtualScanToTaskRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final TableSearchScan origScan = call.rel(0);
        // only the exact scan class, not its subclasses
        if (origScan.getClass() == TableSearchScan.class) {
            // Subclasses of the scan match the operand but produce no transformation.
            final SearchTask rel = new SearchTask(origScan);

            // The collector settings are the same as for physical scans: a plain broadcast to
            // data-role nodes with the distinct setting on.
            rel.setCollectorSettings(
                    new CollectorSettings()
                            .collectorManager(io.siren.federate.core.io.collector.join.broadcast.PlainCollectorManager.class)
                            .targetNodes(new String[]{DiscoveryNodeRole.DATA_ROLE.roleName() + ":true"}).settings(Settings.builder().put("collector.broadcast.distinct", true))
            );
            call.transformTo(rel);
        }

    }
}
