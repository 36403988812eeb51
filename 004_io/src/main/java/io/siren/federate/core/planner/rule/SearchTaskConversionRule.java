package io.siren.federate.core.planner.rule;

import io.siren.federate.core.planner.converter.TaskConverter;
import io.siren.federate.core.planner.rel.ChainedSearchTask;
import io.siren.federate.core.planner.rel.ScanTask;
import io.siren.federate.core.planner.rel.LeafSearchTask;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;

/**
 * Replaces a converter over a scan task by a leaf search task when the scan has no inputs,
 * or by a chained search task otherwise.
 */
public final class SearchTaskConversionRule extends RelOptRule {
    public static final SearchTaskConversionRule INSTANCE = new SearchTaskConversionRule();

    private SearchTaskConversionRule() {
        super(operand(TaskConverter.class, operand(ScanTask.class, none())), SearchTaskConversionRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        // Index 1 is the scan under the converter; the converter itself is not kept.
        final ScanTask searchTask = call.rel(1);
        // A scan without inputs becomes a leaf task. A scan with inputs, such as the broadcast
        // join sides from SearchScanJoinRule, becomes a chained task.
        if(searchTask.getInputs().isEmpty()) {
            LeafSearchTask rel = new LeafSearchTask(searchTask);
            call.transformTo(rel);
        } else {
            ChainedSearchTask rel = new ChainedSearchTask(searchTask);
            call.transformTo(rel);
        }
    }
}
