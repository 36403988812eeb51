package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.planner.physical.ScanRel;
import io.siren.federate.core.planner.physical.SearchRel2;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;

/**
 * Converts the root {@link SearchRel2} of the plan, the search over an index that the user asked
 * for, to a {@link ScanRel} that runs it and answers with its hits.
 */
public final class IndexScanRule extends RelOptRule {

    /** Instance. */
    public static final IndexScanRule INSTANCE =
            new IndexScanRule();

    private IndexScanRule() {
        super(operand(SearchRel2.class, none()), IndexScanRule.class.getSimpleName());
    }

    public void onMatch(RelOptRuleCall call) {
        final SearchRel2 origScan = call.rel(0);
        if (isRoot(call, origScan)) {
            call.transformTo(new ScanRel(origScan));
        }
    }

    /**
     * True when the rel is the root of the HepPlanner's graph.
     */
    static boolean isRoot(RelOptRuleCall call, RelNode rel) {
        final RelNode root = call.getPlanner().getRoot();
        return root == rel || root instanceof HepRelVertex vertex && vertex.getCurrentRel() == rel;
    }
}
