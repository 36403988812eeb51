/*
 * Turns a ZeroCostSingleRel over a CollectingSearchScan into a concrete scan and drops the
 * wrapper. A scan with no inputs becomes a LeafSearchScan, and one with inputs becomes a
 * PlainSearchScan. Both copy the cluster, traits, call, element type, row type and table.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.elasticsearch.CollectingSearchScan;
import io.siren.federate.core.planner.elasticsearch.LeafSearchScan;
import io.siren.federate.core.planner.elasticsearch.PlainSearchScan;
import io.siren.federate.core.planner.unary.ZeroCostSingleRel;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

public class SearchTaskRule extends RelOptRule {

    public final static SearchTaskRule INSTANCE = new SearchTaskRule();

    SearchTaskRule() {
        super(operand(ZeroCostSingleRel.class,
                operand(CollectingSearchScan.class, none())),
                SearchTaskRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        CollectingSearchScan searchTask = call.rel(1);

        // LeafSearchScan's constructor takes no inputs argument, so it is chosen only when the
        // scan has no input nodes to carry over.
        if (searchTask.getInputs().isEmpty()) {
            LeafSearchScan rel = new LeafSearchScan(searchTask.getCluster(), searchTask.getTraitSet(),
                    searchTask.getCall(), searchTask.getElementType(), searchTask.getRowType(),
                    searchTask.getTable());

            call.transformTo(rel);
        } else {
            PlainSearchScan rel = new PlainSearchScan(searchTask.getCluster(), searchTask.getTraitSet(),
                    searchTask.getInputs(), searchTask.getCall(), searchTask.getElementType(),
                    searchTask.getRowType(), searchTask.getTable());

            call.transformTo(rel);
        }
    }

}
