/*
 * Replaces a childless TableSearchScan whose table is not a DatasourceIndexTable with a
 * CollectorScan that copies all of its fields. The new scan is configured for distinct broadcast
 * collection on data-role nodes. These CollectorScans are the leaves that the Project-over-Join
 * pattern in DistributedJoinRule looks for.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.action.collector.CollectorSettings;
import io.siren.federate.core.engine.upload.collector.broadcast.BroadcastCollector;
import io.siren.federate.core.planner.exec.CollectorScan;
import io.siren.federate.core.planner.exec.TableSearchScan;
import io.siren.federate.core.planner.schema.DatasourceIndexTable;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.settings.Settings;

public class ScanDistributedRule extends RelOptRule {

    public static final ScanDistributedRule INSTANCE = new ScanDistributedRule();

    ScanDistributedRule() {
        super(
                operand(TableSearchScan.class, null, tableSearchScan ->
                        !(tableSearchScan.getElasticsearchTable() instanceof DatasourceIndexTable), none()),
                ScanDistributedRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        TableSearchScan origScan = call.rel(0);
        // Subclass instances are skipped, so the node's class must be TableSearchScan itself;
        // otherwise the call ends without a transformation.
        if (origScan.getClass() == TableSearchScan.class) {
            CollectorScan rel = new CollectorScan(
                    origScan.getCluster(),
                    origScan.getTraitSet(),
                    origScan.getInputs(),
                    origScan.getCall(),
                    origScan.getElementType(),
                    origScan.getRowType(),
                    origScan.getElasticsearchTable());
            // If DistributedJoinRule later matches this scan, it replaces these settings with
            // partition-aware ones.
            rel.setCollectorSettings(new CollectorSettings()
                    .setCollector(BroadcastCollector.class)
                    .setNodeSelectors(new String[]{DiscoveryNode.Role.DATA.getRoleName() + ":true"})
                    .setSettings(Settings.builder()
                            .put("collector.broadcast.distinct", true)));
            call.transformTo(rel);
        }

    }

}
