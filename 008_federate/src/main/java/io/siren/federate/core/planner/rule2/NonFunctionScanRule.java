/*
 * A Calcite rule that replaces each leaf TableSearchScan whose index table is not an
 * ElasticsearchVirtualIndexTable with a SearchRel2 built from it. The SearchRel2 is routed as a
 * broadcast join over FederateNodes data node attributes. Its predicate is the negation of
 * BroadcastScanRule's, so each leaf scan satisfies exactly one of the two.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.action.task.TaskRouting;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.nodes.FederateNodes;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchVirtualIndexTable;
import io.siren.federate.core.planner.physical.SearchRel2;
import io.siren.federate.core.planner.physical.TableSearchScan;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Converts a {@link TableSearchScan} over a non-virtual index table to a {@link SearchRel2}.
 */
public final class NonFunctionScanRule extends RelOptRule {

    /** Instance. */
    public static final NonFunctionScanRule INSTANCE =
            new NonFunctionScanRule();

    //~ Constructors -----------------------------------------------------------

    private NonFunctionScanRule() {
        super(
                operand(
                        TableSearchScan.class, null, scan -> !(scan.getIndexTable() instanceof ElasticsearchVirtualIndexTable)
                , none()), NonFunctionScanRule.class.getSimpleName());
    }

    //~ Methods ----------------------------------------------------------------

    public void onMatch(RelOptRuleCall call) {

        final TableSearchScan origScan = call.rel(0);

        if(origScan.getClass() == TableSearchScan.class) {
            // Only plain scans are converted, not subclasses of TableSearchScan

            final SearchRel2 rel = new SearchRel2(origScan);
            // This broadcast routing is a starting point: when two SearchRel2 nodes meet under a
            // Project and a Join, HashJoinRule overwrites it with hash-join routing.
            rel.setTaskSettings(new TaskRouting()
                    .setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN)
                    .setNodeIds(FederateNodes.dataNodeAttributes));

            call.transformTo(rel);
        }

    }
}
