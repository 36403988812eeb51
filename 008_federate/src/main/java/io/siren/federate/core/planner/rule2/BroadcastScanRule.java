/*
 * A Calcite planner rule that replaces a leaf TableSearchScan over an
 * ElasticsearchVirtualIndexTable with a JoinRel built from that scan. The JoinRel's task routing
 * uses the broadcast join algorithm across the data node attributes from FederateNodes. The
 * private constructor means the shared INSTANCE is the only instance.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.action.task.TaskRouting;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.nodes.FederateNodes;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchVirtualIndexTable;
import io.siren.federate.core.planner.physical.JoinRel;
import io.siren.federate.core.planner.physical.TableSearchScan;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Converts a {@link TableSearchScan} over a virtual index table to a {@link JoinRel}.
 */
public final class BroadcastScanRule extends RelOptRule {

    /** Instance. */
    public static final BroadcastScanRule INSTANCE =
            new BroadcastScanRule();

    //~ Constructors -----------------------------------------------------------

    private BroadcastScanRule() {
        // The operand matches only scans that have no inputs (none()) and whose index table is
        // virtual; the rule's description is the simple class name.
        super(
                operand(
                        TableSearchScan.class, null, scan -> scan.getIndexTable() instanceof ElasticsearchVirtualIndexTable
                        , none()), BroadcastScanRule.class.getSimpleName());
    }

    //~ Methods ----------------------------------------------------------------

    public void onMatch(RelOptRuleCall call) {

        final TableSearchScan origScan = call.rel(0);

        if(origScan.getClass() == TableSearchScan.class) {
            // Only plain scans are converted, not subclasses of TableSearchScan

            final JoinRel rel = new JoinRel(origScan);
            rel.setTaskSettings(new TaskRouting()
                    .setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN)
                    .setNodeIds(FederateNodes.dataNodeAttributes));

            // transformTo registers the JoinRel as equivalent to the matched scan; for subclasses
            // of TableSearchScan nothing is registered and the scan is left as it is.
            call.transformTo(rel);
        }

    }
}
