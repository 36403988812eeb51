/*
 * Turns a search scan over a non-virtual index table into a scan task whose collector broadcasts
 * distinct values to data nodes. Its predicate is the exact negation of the one in the virtual
 * scan rule, so each search scan matches exactly one of the two rules.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.common.collector.CollectorSettings;
import io.siren.federate.core.planner.rel.ScanTask;
import io.siren.federate.core.planner.rel.TableSearchScan;
import io.siren.federate.core.planner.schema.VirtualIndexTable;

import java.util.function.Predicate;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;
import org.elasticsearch.common.settings.Settings;

/**
 * Converts a scan over a physical (non virtual) index table into a scan task targeting the data nodes.
 */
public final class PhysicalScanToTaskRule extends RelOptRule {
    public static final PhysicalScanToTaskRule INSTANCE = new PhysicalScanToTaskRule();

    private PhysicalScanToTaskRule() {
        // Scans over virtual index tables are left to the virtual scan rule.
        super(operand(TableSearchScan.class, null,
                (Predicate<RelNode>) scan -> !(((TableSearchScan)scan).getElasticsearchTable() instanceof VirtualIndexTable),
                none()), PhysicalScanToTaskRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final TableSearchScan origScan = call.rel(0);
        // only the exact scan class, not its subclasses
        if (origScan.getClass() == TableSearchScan.class) {
            // Scans of a subclass still match the operand, but only this branch transforms, so
            // they are left untouched.
            final ScanTask rel = new ScanTask(origScan);

            // The collector is a plain broadcast that targets nodes by the data role name followed
            // by ":true", with the broadcast distinct setting turned on.
            rel.setCollectorSettings(
                    new CollectorSettings()
                            .collectorManager(io.siren.federate.core.io.collector.join.broadcast.PlainCollectorManager.class)
                            .targetNodes(new String[]{DiscoveryNodeRole.DATA_ROLE.roleName() + ":true"}).settings(Settings.builder().put("collector.broadcast.distinct", true))
            );
            call.transformTo(rel);
        }

    }
}
