/*
 * Wraps a SearchTask found directly under a SearchSourceRel in a LeafSearchTask when the task has
 * no inputs, or in a ChainedSearchTask when it has some.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.planner.physical.ChainedSearchTask;
import io.siren.federate.core.planner.physical.LeafSearchTask;
import io.siren.federate.core.planner.physical.SearchTask;
import io.siren.federate.core.planner.source.SearchSourceRel;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * This {@link RelOptRule} takes care of converting {@link SearchTask}
 * instances into {@link ChainedSearchTask} and {@link LeafSearchTask}.
 */
public final class SearchTaskConvertRule extends RelOptRule {

    public static final SearchTaskConvertRule INSTANCE = new SearchTaskConvertRule();

    private SearchTaskConvertRule() {
        super(operand(SearchSourceRel.class,
                operand(SearchTask.class, none())),
                SearchTaskConvertRule.class.getSimpleName());
    }

    @Override
    public void onMatch(final RelOptRuleCall call) {
        // The SearchTask is rel(1); transformTo makes the new node equivalent to rel(0), so the
        // SearchSourceRel above it is what gets replaced.
        SearchTask searchTask = call.rel(1);

        // Having no inputs means nothing feeds the task, so it runs as a leaf; any inputs make it
        // part of a chain.
        if (searchTask.getInputs().isEmpty()) {
            LeafSearchTask rel = new LeafSearchTask(searchTask);
            call.transformTo(rel);
        } else {
            ChainedSearchTask rel = new ChainedSearchTask(searchTask);
            call.transformTo(rel);
        }
    }
}
