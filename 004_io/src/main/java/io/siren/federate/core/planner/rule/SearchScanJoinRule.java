/*
 * Rewrites the inputs of a table search scan so that each joined input is replaced by the right
 * scan of its search join. An input that is a project is expected to sit over a search join with a
 * table search scan on its right. That right scan is reconfigured to broadcast distinct values to
 * the outer scan's table nodes and becomes the new input, while other inputs pass through. Inputs
 * are unwrapped as HepRelVertex, so the rule relies on the heuristic planner.
 */
package io.siren.federate.core.planner.rule;

import io.siren.federate.core.common.collector.CollectorSettings;
import io.siren.federate.core.planner.logical.SearchLogicalJoin;
import io.siren.federate.core.planner.rel.TableSearchScan;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.sql.SqlKind;
import org.elasticsearch.common.settings.Settings;

/**
 * Replaces each projected join input of a table search scan by the right side of the join,
 * configured to broadcast its distinct values to the nodes of the scanned table.
 */
public final class SearchScanJoinRule extends RelOptRule {
    public static final SearchScanJoinRule INSTANCE = new SearchScanJoinRule();

    private SearchScanJoinRule() {
        // Because the child operand is unordered, the rule fires when at least one input of the
        // scan is a project.
        super(operand(TableSearchScan.class, unordered(operand(Project.class, none()))), SearchScanJoinRule.class.getSimpleName());
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        List<RelNode> newInputs = new ArrayList<>();
        TableSearchScan tableSearchScan = (TableSearchScan)call.rel(0);
        // Input order is kept. For example, inputs [project over join(L, R), X] become [R, X].
        for (RelNode input : tableSearchScan.getInputs()) {
            HepRelVertex vertex = (HepRelVertex) input;
            if (vertex.getCurrentRel() instanceof Project) {
                Project project = (Project)vertex.getCurrentRel();
                // The project's input is expected to be a search join whose right side is a table
                // search scan, and the casts fail otherwise. The project, the join and its left
                // side are all dropped.
                SearchLogicalJoin join = (SearchLogicalJoin)((HepRelVertex)project.getInput()).getCurrentRel();
                TableSearchScan right = (TableSearchScan)((HepRelVertex)join.getRight()).getCurrentRel();

                // Only a condition whose top-level kind is EQUALS is accepted. An AND of
                // equalities, for example, reaches the exception below.
                if (join.getCondition().isA(SqlKind.EQUALS)) {
                    // The right scan is changed in place, so its collector now targets the nodes
                    // of the outer scan's table.
                    right.setCollectorSettings(
                            new CollectorSettings()
                                    .collectorManager(io.siren.federate.core.io.collector.join.broadcast.PlainCollectorManager.class)
                                    .targetNodes(tableSearchScan.getElasticsearchTable().getTargetNodes()).settings(Settings.builder().put("collector.broadcast.distinct", true))
                    );
                    newInputs.add(right);
                } else {
                    throw new RuntimeException("Unsupported operator");
                }

            } else {
                // Non-project inputs stay as their original vertex.
                newInputs.add(vertex);
            }
        }

        // The copy keeps the scan's traits and swaps in the rebuilt inputs.
        call.transformTo(tableSearchScan.copy(tableSearchScan.getTraitSet(), newInputs));
    }
}
