/*
 * Replaces a childless TableSearchScan over a DatasourceIndexTable with a BroadcastScan. The new
 * scan carries the same cluster, traits, inputs, call, element type, row type and table. It is set
 * to collect distinct values with the broadcast collector on nodes picked by a selector built from
 * the data role name.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.action.collector.CollectorSettings;
import io.siren.federate.core.engine.upload.collector.broadcast.BroadcastCollector;
import io.siren.federate.core.planner.exec.BroadcastScan;
import io.siren.federate.core.planner.exec.TableSearchScan;
import io.siren.federate.core.planner.schema.DatasourceIndexTable;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.settings.Settings;

public class ScanBroadcastRule extends RelOptRule {

    public static final ScanBroadcastRule INSTANCE = new ScanBroadcastRule();

    ScanBroadcastRule() {
        super(
                operand(TableSearchScan.class, null, tableSearchScan -> (tableSearchScan.getElasticsearchTable() instanceof DatasourceIndexTable), none()),
                ScanBroadcastRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        TableSearchScan origScan = call.rel(0);
        // The exact-class test leaves instances of any TableSearchScan subclass untouched. When
        // the test fails, onMatch registers nothing.
        if (origScan.getClass() == TableSearchScan.class) {
            BroadcastScan rel = new BroadcastScan(
                    origScan.getCluster(),
                    origScan.getTraitSet(),
                    origScan.getInputs(),
                    origScan.getCall(),
                    origScan.getElementType(),
                    origScan.getRowType(),
                    origScan.getElasticsearchTable());
            rel.setCollectorSettings(new CollectorSettings()
                    .setCollector(BroadcastCollector.class)
                    .setNodeSelectors(new String[]{DiscoveryNode.Role.DATA.getRoleName() + ":true"})
                    .setSettings(Settings.builder()
                            .put("collector.broadcast.distinct", true)));
            call.transformTo(rel);
        }

    }

}
