/*
 * Rewrites a plain TableSearchScan whose table is not a FederatedSourceInfo into a
 * CollectingSearchScan with the same cluster, traits, inputs, call, types and table. The new scan
 * is collected by DataNodeAction on data nodes with distinct broadcast collection. Its predicate
 * is the exact negation of DataScanRule's, so an exact TableSearchScan meets one of the two
 * predicates.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.engine.collector.CollectorSettings;
import io.siren.federate.core.planner.elasticsearch.CollectingSearchScan;
import io.siren.federate.core.planner.elasticsearch.TableSearchScan;
import io.siren.federate.core.planner.schema.FederatedSourceInfo;
import io.siren.federate.core.tuple.manager.action.datanode.DataNodeAction;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.common.settings.Settings;

public class RemoteScanRule extends RelOptRule {

    public final static RemoteScanRule INSTANCE = new RemoteScanRule();

    RemoteScanRule() {
        super(operand(TableSearchScan.class, null,
                scan -> !(scan.getTable() instanceof FederatedSourceInfo),
                none()), RemoteScanRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        TableSearchScan origScan = call.rel(0);

        // The exact class check skips subclasses of TableSearchScan even when the predicate
        // matches.
        if (origScan.getClass() == TableSearchScan.class) {
            CollectingSearchScan rel = new CollectingSearchScan(origScan.getCluster(), origScan.getTraitSet(),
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
