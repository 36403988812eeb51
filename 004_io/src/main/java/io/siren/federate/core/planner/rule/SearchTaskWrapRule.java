/*
 * Replaces a task converter sitting over a search task with a proxy that wraps that search task,
 * which drops the converter from the plan.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.converter.TaskConverter;
import io.siren.federate.core.planner.rel.SearchTask;
import io.siren.federate.core.planner.rel.SearchTaskProxy;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Replaces a converter over a search task by a proxy of that search task.
 */
public final class SearchTaskWrapRule extends RelOptRule {
    public static final SearchTaskWrapRule INSTANCE = new SearchTaskWrapRule();

    private SearchTaskWrapRule() {
        super(operand(TaskConverter.class, operand(SearchTask.class, none())), SearchTaskWrapRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final SearchTask searchTask = call.rel(1);
        // The proxy is built from the matched search task alone, and the converter at operand 0 is
        // never read.
        call.transformTo(new SearchTaskProxy(searchTask));
    }
}
