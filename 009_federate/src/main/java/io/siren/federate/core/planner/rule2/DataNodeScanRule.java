/*
 * Calcite rule that rewrites a TableSearchScan over a DatasourceIndexTable into a CollectingScan
 * with the same cluster, traits, inputs, call, types and table. The new scan gets a broadcast
 * collector limited to nodes whose data role is true, with collector.broadcast.distinct set. Its
 * match predicate is the exact complement of NonIndexScanRule's, so every TableSearchScan fits
 * exactly one of the two rules.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.action.collector.CollectorSettings;
import io.siren.federate.core.compute.collector.impl.broadcast.BroadcastCollector;
import io.siren.federate.core.planner.index.DatasourceIndexTable;
import io.siren.federate.core.planner.rel.CollectingScan;
import io.siren.federate.core.planner.rel.TableSearchScan;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.settings.Settings;

/**
 * Replaces a plain search scan over a datasource-backed table by a collecting scan.
 */
public class DataNodeScanRule extends RelOptRule {

    public static final DataNodeScanRule INSTANCE = new DataNodeScanRule();

    DataNodeScanRule() {
        // Matches only scans whose table is datasource-backed; the rule is named after the class's
        // simple name.
        super(operand(TableSearchScan.class, null,
                tableSearchScan -> tableSearchScan.getEsTable() instanceof DatasourceIndexTable,
                RelOptRule.none()),
                DataNodeScanRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        TableSearchScan origScan = call.rel(0);
        // Comparing the exact class leaves subclasses of TableSearchScan untouched.
        if (origScan.getClass() == TableSearchScan.class) {
            CollectingScan rel = new CollectingScan(
                    origScan.getCluster(), origScan.getTraitSet(), origScan.getInputs(),
                    origScan.getCall(), origScan.getElementType(), origScan.getRowType(),
                    origScan.getEsTable());
            rel.setCollectorSettings(new CollectorSettings()
                    .withCollector(BroadcastCollector.class)
                    .withNodeFilters(new String[]{DiscoveryNode.Role.DATA.getRoleName() + ":true"})
                    .withSettings(Settings.builder().put("collector.broadcast.distinct", true)));
            call.transformTo(rel);
        }
    }
}
