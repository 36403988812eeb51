/*
 * Converts a plain SearchScan whose table is not an IndexTable into a SearchTask, with settings
 * for a broadcast join on data nodes with distinct collection. Its predicate is the exact opposite
 * of the broadcast scan rule's, so between the two rules any SearchScan table fits exactly one of
 * them.
 */
package io.siren.federate.core.planner.rules;

import io.siren.federate.core.action.task.TaskSettings;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.physical.SearchScan;
import io.siren.federate.core.planner.physical.SearchTask;
import io.siren.federate.core.planner.table.IndexTable;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.elasticsearch.cluster.node.DiscoveryNodeRole;
import org.elasticsearch.common.settings.Settings;

public final class SearchTaskRule extends RelOptRule {

    public static final SearchTaskRule INSTANCE = new SearchTaskRule();

    private SearchTaskRule() {
        super(operand(SearchScan.class, null,
                call -> !(call.getTable() instanceof IndexTable),
                none()), SearchTaskRule.class.getSimpleName());
    }

    public void onMatch(final RelOptRuleCall call) {
        SearchScan origScan = call.rel(0);

        // Subclass instances also match the operand; the exact class check lets only plain
        // SearchScan nodes through.
        if (origScan.getClass() == SearchScan.class) {
            SearchTask rel = new SearchTask((SearchScan) origScan);
            // The node selector is the data role name plus ":true", so the task targets nodes by
            // role rather than by id.
            rel.setTaskSettings(new TaskSettings()
                    .setAlgoType(JoinQueryBuilder.AlgoType.BROADCAST_JOIN)
                    .setNodeIds(new String[]{DiscoveryNodeRole.DATA_ROLE.roleName() + ":true"})
                    .setSettings(Settings.builder()
                            .put("collector.broadcast.distinct", true)));
            call.transformTo(rel);
        }
    }
}
