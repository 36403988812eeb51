/*
 * Calcite rule that rewrites a TableSearchScan whose table is not a DatasourceIndexTable into a
 * CollectingSearchScan, keeping cluster, traits, inputs, call, types and table. The new scan gets
 * a broadcast collector limited to data nodes, with collector.broadcast.distinct set to true;
 * DataNodeScanRule uses the same settings. These CollectingSearchScans are what
 * DistributedJoinRule and SearchTaskRule match on.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.action.collector.CollectorSettings;
import io.siren.federate.core.compute.collector.impl.broadcast.BroadcastCollector;
import io.siren.federate.core.planner.index.DatasourceIndexTable;
import io.siren.federate.core.planner.rel.CollectingSearchScan;
import io.siren.federate.core.planner.rel.TableSearchScan;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.settings.Settings;

/**
 * Rule used to replace the default implementation of a search scan over a table that is not datasource-backed
 * by its collection aware counterpart.
 */
public class NonIndexScanRule extends RelOptRule {

    public static final NonIndexScanRule INSTANCE = new NonIndexScanRule();

    NonIndexScanRule() {
        // The negated predicate covers exactly the scans that DataNodeScanRule skips.
        super(operand(TableSearchScan.class, null,
                tableSearchScan -> !(tableSearchScan.getEsTable() instanceof DatasourceIndexTable),
                RelOptRule.none()),
                NonIndexScanRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        TableSearchScan origScan = call.rel(0);
        // Comparing the exact class means subclasses of TableSearchScan are not rewritten again.
        if (origScan.getClass() == TableSearchScan.class) {
            CollectingSearchScan rel = new CollectingSearchScan(
                    origScan.getCluster(), origScan.getTraitSet(), origScan.getInputs(),
                    origScan.getCall(), origScan.getElementType(), origScan.getRowType(),
                    origScan.getEsTable());
            // These settings stay in place until a later rule sets others, as DistributedJoinRule
            // does for join inputs.
            rel.setCollectorSettings(new CollectorSettings()
                    .withCollector(BroadcastCollector.class)
                    .withNodeFilters(new String[]{DiscoveryNode.Role.DATA.getRoleName() + ":true"})
                    .withSettings(Settings.builder().put("collector.broadcast.distinct", true)));
            call.transformTo(rel);
        }

    }
}
