/*
 * Turns a SearchPlanNode over a CollectingSearchScan into an executable search scan. The result is
 * a SimpleSearchScan when the scan has no inputs, and a ScrollSearchScan carrying those inputs
 * otherwise. Cluster, traits, call, types and table are copied over in both cases.
 */
package io.siren.federate.core.planner.rule2;

import io.siren.federate.core.planner.plan.SearchPlanNode;
import io.siren.federate.core.planner.rel.CollectingSearchScan;
import io.siren.federate.core.planner.rel.ScrollSearchScan;
import io.siren.federate.core.planner.rel.SimpleSearchScan;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

public class SearchTaskRule extends RelOptRule {

    public static final SearchTaskRule INSTANCE = new SearchTaskRule();

    SearchTaskRule() {
        super(operand(SearchPlanNode.class, operand(CollectingSearchScan.class, none())),
                SearchTaskRule.class.getSimpleName());
    }

    @Override public void onMatch(RelOptRuleCall call) {
        // Index 1 is the scan; index 0 is the SearchPlanNode above it.
        CollectingSearchScan searchTask = call.rel(1);
        if (searchTask.getInputs().isEmpty()) {
            SimpleSearchScan rel = new SimpleSearchScan(searchTask.getCluster(), searchTask.getTraitSet(),
                    searchTask.getCall(), searchTask.getElementType(), searchTask.getRowType(),
                    searchTask.getEsTable());
            // transformTo registers the new scan as equivalent to call.rel(0), so it stands in for
            // the SearchPlanNode itself.
            call.transformTo(rel);
        } else {
            ScrollSearchScan rel = new ScrollSearchScan(searchTask.getCluster(), searchTask.getTraitSet(),
                    searchTask.getInputs(), searchTask.getCall(), searchTask.getElementType(),
                    searchTask.getRowType(), searchTask.getEsTable());
            call.transformTo(rel);
        }

    }
}
