/*
 * Rewrites a plain TableSearchScan over a federated source table into a JdbcSearchRel that keeps
 * the same cluster, traits, inputs, call, types and table. It also attaches collector settings
 * that run DataNodeAction on data nodes with distinct broadcast collection. RemoteScanRule does
 * the same for every other table.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.engine.collector.CollectorSettings;
import io.siren.federate.core.planner.elasticsearch.JdbcSearchRel;
import io.siren.federate.core.planner.elasticsearch.TableSearchScan;
import io.siren.federate.core.planner.schema.FederatedSourceInfo;
import io.siren.federate.core.tuple.manager.action.datanode.DataNodeAction;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.settings.Settings;

public class DataScanRule extends RelOptRule {

    public final static DataScanRule INSTANCE = new DataScanRule();

    DataScanRule() {
        // The predicate lets only scans whose table is a FederatedSourceInfo reach this rule.
        // none() adds no child operands, so the rule does not look at the scan's inputs.
        super(operand(TableSearchScan.class, null,
                scan -> scan.getTable() instanceof FederatedSourceInfo,
                none()), DataScanRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        TableSearchScan origScan = call.rel(0);

        // Comparing exact classes instead of using instanceof means no subclass of TableSearchScan
        // is rewritten.
        if (origScan.getClass() == TableSearchScan.class) {
            JdbcSearchRel rel = new JdbcSearchRel(origScan.getCluster(), origScan.getTraitSet(),
                    origScan.getInputs(), origScan.getCall(), origScan.getElementType(),
                    origScan.getRowType(), origScan.getTable());

            rel.setCollectorSettings(new CollectorSettings()
                    .action(DataNodeAction.class)
                    .nodes(new String[] { DiscoveryNode.Role.DATA.getRoleName() + ":true" })
                    .settings(Settings.builder().put("collector.broadcast.distinct", true)));

            call.transformTo(rel);
        }

    }
}
